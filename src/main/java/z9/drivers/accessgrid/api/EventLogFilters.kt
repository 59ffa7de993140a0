package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * Filters for event log queries.
 *
 * All fields are optional and default to null.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class EventLogFilters(
    val device: String? = null,
    val start_date: String? = null,
    val end_date: String? = null,
    val event_type: String? = null,
    val page: Int? = null,
    val per_page: Int? = null,
)
