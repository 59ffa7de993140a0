/*
 * Pairs an Android and an iOS platform template under one required id; name, creation time and
 * either template may be null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class PassTemplatePairDto(
    val id: String,
    val name: String?,
    val created_at: String?,
    val android_template: PlatformTemplateDto?,
    val ios_template: PlatformTemplateDto?,
)
