/*
 * Lists the two platforms a card template can target: apple or google.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
enum class CardTemplatePlatform { apple, google }
