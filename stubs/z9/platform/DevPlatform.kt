// Stand-in for the host's device-platform registry: DevPlatformInfoHolder, DevPlatformInfo, its builder, and DevPlatformMgr.
package z9.platform

import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform

interface DevPlatformInfoHolder {
    fun getInstance(): DevPlatformInfo
}

class DevPlatformInfo(
    val platform: DevPlatform,
    val factoryClasses: Map<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>
)

class DevPlatformInfoBuilder(private val platform: DevPlatform) {
    private val factoryClasses = LinkedHashMap<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>()

    fun add(type: DevCreationTemplateType, factoryClass: Class<out DevCreationTemplateDataFactory>) = apply {
        factoryClasses[type] = factoryClass
    }

    fun build() = DevPlatformInfo(platform, factoryClasses.toMap())
}

object DevPlatformMgr {
    private val holders = java.util.concurrent.CopyOnWriteArrayList<DevPlatformInfoHolder>()

    @JvmStatic
    fun register(holder: DevPlatformInfoHolder) {
        holders.add(holder)
    }

    /** Throws unless a registered holder is for this platform. */
    @JvmStatic
    fun verifyDevPlatformsContains(platform: DevPlatform) {
        if (holders.none { it.getInstance().platform == platform }) {
            throw IllegalStateException("Dev platform not registered: $platform")
        }
    }

    /** The factory class that a registered holder gives for the template type, or null. */
    @JvmStatic
    fun getFactoryClass(type: DevCreationTemplateType): Class<out DevCreationTemplateDataFactory>? =
        holders.firstNotNullOfOrNull { it.getInstance().factoryClasses[type] }
}
