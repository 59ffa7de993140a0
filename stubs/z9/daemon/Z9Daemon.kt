// Stand-in for the host daemon's start: reads its JSON config, builds the globals, starts the AccessGrid drivers and checks their health every minute.
package z9.daemon

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import org.apache.logging.log4j.LogManager
import z9.config.DaemonConfig
import z9.drivers.DriverBase
import z9.drivers.accessgrid.AccessGridDriver
import z9.drivers.accessgrid.AccessGridWebhookDriver
import z9.platform.DevPlatformMgr
import z9.platform.accessgrid.AccessGridDevPlatformInfoHolder

private val logger = LogManager.getLogger("z9.daemon.Z9Daemon")

/** Argument: the daemon's JSON config file. Runs until the process is stopped. */
fun main(args: Array<String>) {
    val configFile = File(args.singleOrNull() ?: error("Usage: <daemon config JSON file>"))
    val mapper = ObjectMapper()
    val json = (mapper.readTree(configFile) as ObjectNode).apply { remove("_comment") }
    val daemonConfig = mapper.treeToValue(json, DaemonConfig::class.java)
    val daemonGlobals = Z9DaemonGlobals(daemonConfig)
    DevPlatformMgr.register(AccessGridDevPlatformInfoHolder())
    val threadGroup = ThreadGroup("drivers")
    val drivers = mutableListOf<DriverBase>()
    if (daemonConfig.accessGridWebhookConfig?.isRun == true) {
        val webhookDriver = AccessGridWebhookDriver()
        try {
            webhookDriver.run(daemonGlobals, threadGroup)
            drivers += webhookDriver
        } catch (e: Exception) {
            logger.error("AccessGridWebhookDriver not started: $e")
        }
    }
    drivers += AccessGridDriver().also { it.run(daemonGlobals, threadGroup) }
    logger.info("Daemon started with config ${configFile.absolutePath}")
    while (true) {
        Thread.sleep(60_000)
        for (driver in drivers) {
            try {
                driver.healthCheck()
            } catch (e: Exception) {
                logger.error("${driver.javaClass.simpleName}: health check failed: $e")
            }
        }
    }
}
