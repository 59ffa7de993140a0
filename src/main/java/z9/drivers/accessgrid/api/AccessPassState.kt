/*
 * Lists the six states that AccessPassDto.state can take.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
enum class AccessPassState {
    /**
     * Keep the lowercase spellings, since reflection matches them.
     */
    created, active, suspended, unlinked, deleted, inactive
}
