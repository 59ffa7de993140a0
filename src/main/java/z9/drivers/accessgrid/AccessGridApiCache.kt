/*
 * Holds per-controller maps of AccessGrid access passes and card templates keyed by string id.
 * doLoadCache in the driver installs a new empty instance, and clear empties both maps.
 */
package z9.drivers.accessgrid

import z9.drivers.accessgrid.api.AccessPassDto
import z9.drivers.accessgrid.api.CardTemplateDto
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AccessGridApiCache {
    val accessPasses: MutableMap<String, AccessPassDto> = mutableMapOf()
    val cardTemplates: MutableMap<String, CardTemplateDto> = mutableMapOf()
    
    fun clear() {
        accessPasses.clear()
        cardTemplates.clear()
    }
}
