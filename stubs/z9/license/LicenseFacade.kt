// Stand-in for the host's licence facility: no licence can be had here, so every check refuses.
package z9.license

import z9.om.Account
import z9.om.dev.DevPlatform

object LicenseFacade {
    @JvmStatic
    fun verifyDevPlatformForDriver(platform: DevPlatform) {
        throw SecurityException("No licence for platform $platform")
    }

    @JvmStatic
    fun verifyDevPlatform(platform: DevPlatform, account: Account?) {
        throw SecurityException("No licence for platform $platform (account=${account?.unid})")
    }
}
