/*
 * Lists the two card protocols a template may use: desfire or seos.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
enum class CardTemplateProtocol { desfire, seos }
