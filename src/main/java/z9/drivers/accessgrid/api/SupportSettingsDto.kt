/*
 * Support url, phone and email, all nullable but without defaults, so each must be passed.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class SupportSettingsDto(
    val url: String?,
    val phone: String?,
    val email: String?
)
