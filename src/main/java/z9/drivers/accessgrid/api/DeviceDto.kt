/*
 * Device record whose id is required; platform, device_type and status may be null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class DeviceDto(
    val id: String,
    val platform: String?,
    val device_type: String?,
    val status: String?,
)
