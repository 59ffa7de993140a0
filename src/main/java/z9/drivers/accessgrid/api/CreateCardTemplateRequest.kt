/*
 * Carries the input for creating a card template: name, platform and use_case are required, and
 * every other field defaults to null, so callers set only what they need.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class CreateCardTemplateRequest(
    val name: String,
    val platform: CardTemplatePlatform,
    val use_case: CardTemplateUseCase,
    val protocol: CardTemplateProtocol? = null,
    val allow_on_multiple_devices: Boolean? = null,
    val watch_count: Int? = null,
    val iphone_count: Int? = null,
    val design: TemplateDesignDto? = null,
    val support_info: SupportInfoDto? = null,
    val metadata: Map<String, Any>? = null
)
