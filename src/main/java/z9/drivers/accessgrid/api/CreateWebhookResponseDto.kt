/*
 * Webhook creation result: only id is non-null, every other field may be null, and private_key
 * defaults to null when it is not supplied.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class CreateWebhookResponseDto(
    val id: String,
    val name: String?,
    val url: String?,
    val auth_method: String?,
    val subscribed_events: List<String>?,
    val created_at: String?,
    val private_key: String? = null
)
