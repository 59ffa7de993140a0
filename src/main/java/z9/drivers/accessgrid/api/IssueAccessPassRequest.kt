/*
 * Carries the fields of a request to issue an access pass; only card_template_id and full_name are
 * required, and all other fields default to null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.REFLECTION)
data class IssueAccessPassRequest(
    val card_template_id: String,
    val employee_id: String? = null,
    val tag_id: String? = null,
    val site_code: String? = null,
    val card_number: String? = null,
    val card_bits: String? = null,
    val file_data: String? = null,
    val full_name: String,
    val email: String? = null,
    val phone_number: String? = null,
    val classification: String? = null,
    val start_date: String? = null,
    val expiration_date: String? = null,
    val employee_photo: String? = null,
    val title: String? = null,
    val metadata: Map<String, Any>? = null,
    val credential_pool_id: String? = null
)
