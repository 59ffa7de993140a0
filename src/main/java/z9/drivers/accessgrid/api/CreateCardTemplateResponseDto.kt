/*
 * Card template creation result: id is non-null, while the publishing date and metadata may be
 * null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class CreateCardTemplateResponseDto(
    val id: String,
    val estimated_publishing_date: String?,
    val metadata: Map<String, Any>?
)
