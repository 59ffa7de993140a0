// Stand-in for the host's DriverBase: the globals and database facade a driver runs with, and its health check.
package z9.drivers

import org.apache.logging.log4j.Logger
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade

abstract class DriverBase(protected val driverLogger: Logger) {
    lateinit var daemonGlobals: Z9DaemonGlobals
    lateinit var dbFacade: DbFacade

    open fun getThreads(): List<Thread>? = null

    /** Fails when one of the driver's threads has died. */
    open fun healthCheck() {
        getThreads()?.forEach { thread ->
            if (!thread.isAlive) {
                throw IllegalStateException("Thread died: ${thread.name}")
            }
        }
    }

    /** Fails when the executor was shut down or one of its threads died. */
    fun healthCheck(executor: RoundRobinScheduledExecutorService) {
        if (executor.isShutdown) {
            throw IllegalStateException("Executor is shut down")
        }
        executor.allThreads.forEach { thread ->
            if (!thread.isAlive) {
                throw IllegalStateException("Executor thread died: ${thread.name}")
            }
        }
    }
}
