/*
 * Pairs a nullable list of EventLogEntryDto with a nullable PaginationDto; either may be null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class EventLogResponseDto(
    val logs: List<EventLogEntryDto>?,
    val pagination: PaginationDto?,
)
