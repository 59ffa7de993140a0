/*
 * Holds a multiple-device flag and counts for watch and iphone; each is nullable, so any may be
 * absent.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class AllowedDeviceCountsDto(
    val allow_on_multiple_devices: Boolean?,
    val watch: Int?,
    val iphone: Int?,
)
