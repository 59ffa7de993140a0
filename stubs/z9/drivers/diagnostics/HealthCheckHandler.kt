// Stand-in for the host's HealthCheckHandler: answers health-check calls and tells whether they still come in.
package z9.drivers.diagnostics

import org.apache.logging.log4j.Logger

class HealthCheckHandler {
    @Volatile
    private var lastHandledMs = 0L

    /** Records the call and answers 200. */
    fun handleGetHealthCheck(logger: Logger): Int {
        lastHandledMs = System.currentTimeMillis()
        if (logger.isTraceEnabled) {
            logger.trace("handleGetHealthCheck")
        }
        return 200
    }

    /** True while health-check calls come in (one within the last minute). */
    fun handlingGetHealthCheck(): Boolean = System.currentTimeMillis() - lastHandledMs < 60_000L
}
