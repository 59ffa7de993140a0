/*
 * Holds a page of pass template pairs with its pagination data; both fields are nullable.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class ListPassTemplatePairsResponseDto(
    val pass_template_pairs: List<PassTemplatePairDto>?,
    val pagination: PaginationDto?,
)
