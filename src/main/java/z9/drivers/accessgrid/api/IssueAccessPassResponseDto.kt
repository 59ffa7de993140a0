/*
 * Holds the reply to issuing an access pass; only id is non-null, so callers must handle every
 * other field being absent, including state, devices and metadata.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * Marked for reflective access, so property names must stay as written; details defaults to null
 * when not supplied.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class IssueAccessPassResponseDto(
    val status: String?,
    val install_url: String?,
    val id: String,
    val state: AccessPassState?,
    val full_name: String?,
    val expiration_date: String?,
    val metadata: Map<String, Any>?,
    val card_number: String?,
    val site_code: String?,
    val card_bits: String?,
    val file_data: Any?,
    val devices: List<DeviceDto>?,
    val details: List<IssueAccessPassDetailDto>? = null,
)
