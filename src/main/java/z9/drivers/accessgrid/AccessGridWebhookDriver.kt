package z9.drivers.accessgrid

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * File-private logger shared by all code in this file, tied to AccessGridWebhookDriver.
 */
private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(
        AccessGridWebhookDriver::class.java,
        "z9.drivers.accessgrid",
        "AccessGridWebhookDriver"
    )
