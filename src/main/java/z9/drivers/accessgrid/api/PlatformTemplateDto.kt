/*
 * One platform's template: a required id with an optional name and platform string.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class PlatformTemplateDto(
    val id: String,
    val name: String?,
    val platform: String?
)
