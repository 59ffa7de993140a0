/*
 * Pairs privacy-policy and terms URLs; both are nullable but have no defaults, so both must be
 * passed.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.REFLECTION)
data class TermsSettingsDto(
  val privacy_policy_url: String?,
  val terms_and_conditions_url: String?
)
