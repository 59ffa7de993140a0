/*
 * Paging counters for a list result; every field is nullable, so any may be absent.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class PaginationDto(
    val current_page: Int?,
    val per_page: Int?,
    val total_pages: Int?,
    val total_count: Int?
)
