/*
 * Holds the details returned for an issued access pass; every field is a nullable string, so
 * callers must check each for null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.REFLECTION)
data class IssueAccessPassDetailDto(
    val status: String?,
    val id: String?,
    val card_template_id: String?,
    val state: String?,
    val full_name: String?,
    val expiration_date: String?,
    val card_number: String?,
    val site_code: String?,
    val file_data: String?,
    val direct_install_url: String?
)
