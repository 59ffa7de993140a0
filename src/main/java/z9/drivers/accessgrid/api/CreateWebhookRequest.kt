/*
 * Webhook creation input: name, url and subscribed_events are required, and auth_method defaults
 * to bearer_token but may be passed as null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class CreateWebhookRequest(
    val name: String,
    val url: String,
    val auth_method: String? = "bearer_token",
    val subscribed_events: List<String>
)
