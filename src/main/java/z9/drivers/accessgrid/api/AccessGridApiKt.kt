@file:JvmName("AccessGridApiKt")

package z9.drivers.accessgrid.api

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * The logger is named after AccessGridApi rather than this file, so its output groups with that
 * class.
 */
internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(AccessGridApi::class.java, "z9.drivers.accessgrid", "AccessGridApi")
