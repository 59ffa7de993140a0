/*
 * Holds optional colour and image settings for a template design; every field defaults to null, so
 * any subset may be given.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.REFLECTION)
data class TemplateDesignDto (
  val background_color: String? = null,
  val label_color: String? = null,
  val label_secondary_color: String? = null,
  val background_image: String? = null,
  val logo_image: String? = null,
  val icon_image: String? = null
)
