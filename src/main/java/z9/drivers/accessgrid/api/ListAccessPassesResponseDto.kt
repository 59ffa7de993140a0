/*
 * Holds one page of listed access passes in keys, along with counts and paging totals that may
 * each be null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class ListAccessPassesResponseDto(
    val status: String?,
    val count: Int?,
    val total_count: Int?,
    val page: Int?,
    val per_page: Int?,
    val total_pages: Int?,
    val keys: List<AccessPassDto>?,
)
