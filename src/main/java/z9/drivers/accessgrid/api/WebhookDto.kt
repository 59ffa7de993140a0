/*
 * Describes a webhook: its identity, target URL, auth method, subscribed event names and
 * timestamps.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * Every field is nullable, but only cert_expires_at has a default, so the other six must be
 * passed.
 */
@NoObfuscate(NoObfuscateReason.REFLECTION)
data class WebhookDto(
  val id: String?,
  val name: String?,
  val url: String?,
  val auth_method: String?,
  val subscribed_events: List<String>?,
  val created_at: String?,
  val cert_expires_at: String? = null
)
