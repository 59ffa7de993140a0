/*
 * Holds one access pass record as an immutable data class in which only id is required; every
 * other field is nullable, and state, devices and metadata hold nested values.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * Because reflection reads these names, renaming any snake_case property changes what it finds.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class AccessPassDto(
    val id: String,
    val full_name: String?,
    val employee_id: String?,
    val state: AccessPassState?,
    val install_url: String?,
    val card_template_id: String?,
    val expiration_date: String?,
    val created_at: String?,
    val metadata: Map<String, Any?>?,
    val card_number: String?,
    val site_code: String?,
    val card_bits: String?,
    val direct_install_url: String?,
    val file_data: Any?,
    val is_pass_ready_to_transact: Boolean?,
    val devices: List<DeviceDto>?,
)
