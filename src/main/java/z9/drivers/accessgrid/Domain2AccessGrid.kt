package z9.drivers.accessgrid

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * File-private logger shared by all code in this file, tied to Domain2AccessGrid.
 */
private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(
        Domain2AccessGrid::class.java,
        "z9.drivers.accessgrid",
        "Domain2AccessGrid"
    )
