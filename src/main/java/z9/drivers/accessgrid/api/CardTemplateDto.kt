/*
 * Holds one card template's details, with its settings and counts in nested types. Only id is
 * required, and every other field may be null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * metadata is an open map of values of any type, for extra details the fixed fields don't cover.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class CardTemplateDto(
    val id: String,
    val name: String?,
    val platform: CardTemplatePlatform?,
    val use_case: CardTemplateUseCase?,
    val protocol: CardTemplateProtocol?,
    val created_at: String?,
    val last_published_at: String?,
    val issued_keys_count: Int?,
    val active_keys_count: Int?,
    val allowed_device_counts: AllowedDeviceCountsDto?,
    val support_settings: SupportSettingsDto?,
    val terms_settings: TermsSettingsDto?,
    val style_settings: StyleSettingsDto?,
    val metadata: Map<String, Any>?
)
