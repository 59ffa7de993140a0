// Stand-in for the host's UnobfuscatedLoggerFactory: a log4j logger named packageName.className.
package z9.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object UnobfuscatedLoggerFactory {
    @JvmStatic
    fun getLogger(@Suppress("UNUSED_PARAMETER") clazz: Class<*>, packageName: String, className: String): Logger =
        LogManager.getLogger("$packageName.$className")
}
