package z9.drivers.accessgrid

import io.javalin.http.Context
import io.javalin.http.ExceptionHandler

internal object HttpsUnhandledExceptionHandler : ExceptionHandler<Exception> {
    override fun handle(e: Exception, ctx: Context) {
        logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
        ctx.status(500).result("An unexpected error occurred")
    }
}
