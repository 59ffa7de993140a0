/*
 * Optional support contacts and policy links; every field defaults to null, so an instance can be
 * built from any subset of them.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class SupportInfoDto(
    val support_url: String? = null,
    val support_phone_number: String? = null,
    val support_email: String? = null,
    val privacy_policy_url: String? = null,
    val terms_and_conditions_url: String? = null
)
