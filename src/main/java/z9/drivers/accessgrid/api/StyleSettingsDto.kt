/*
 * Three optional colors, kept as strings: background, primary label and secondary label.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class StyleSettingsDto(
    val background_color: String?,
    val label_color: String?,
    val label_secondary_color: String?
)
