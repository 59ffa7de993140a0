/*
 * Optional filter and paging values for listing access passes; every field defaults to null when
 * omitted.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class ListAccessPassesParams(
    val template_id: String? = null,
    val state: String? = null,
    val page: Int? = null,
    val per_page: Int? = null,
)
