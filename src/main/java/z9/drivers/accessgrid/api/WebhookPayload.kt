package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * Represents a webhook payload from AccessGrid.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class WebhookPayload(
    val specversion: String,
    val id: String,
    val source: String,
    val type: String,
    val datacontenttype: String?,
    val time: String?,
    val data: Map<String, Any>?
)
