/*
 * Log entry with a non-null id; event, created_at, ip_address, user_agent and the metadata map
 * (values typed Any) may be null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class EventLogEntryDto(
    val id: String,
    val event: String?,
    val created_at: String?,
    val ip_address: String?,
    val user_agent: String?,
    val metadata: Map<String, Any>?,
)
