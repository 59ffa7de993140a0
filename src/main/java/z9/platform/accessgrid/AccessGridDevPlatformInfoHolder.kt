/*
 * Describes the AccessGrid device platform by linking its IO controller integration template type
 * to the factory class that builds that template's data, and hands out one prebuilt description
 * through getInstance.
 */
package z9.platform.accessgrid

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AccessGridDevPlatformInfoHolder : DevPlatformInfoHolder {

    override fun getInstance(): DevPlatformInfo {
        return INSTANCE
    }

    companion object {
        /**
         * Built once when the companion object is initialized, so every getInstance call returns
         * this same object.
         */
        private val INSTANCE: DevPlatformInfo =
            DevPlatformInfoBuilder(DevPlatform.ACCESSGRID)
                .add(
                    DevCreationTemplateType.IO_CONTROLLER_ACCESSGRID_INTEGRATION,
                    DevCreationTemplateData_ACCESSGRID.Factory::class.java
                )
                .build()
    }
}
