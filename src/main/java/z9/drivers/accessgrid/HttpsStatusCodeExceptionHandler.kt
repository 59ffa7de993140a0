package z9.drivers.accessgrid

import io.javalin.http.Context
import io.javalin.http.ExceptionHandler
import z9.webserver.HttpStatusCodeException

internal object HttpsStatusCodeExceptionHandler : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(e: HttpStatusCodeException, ctx: Context) {
        logger.info("${ctx.path()}: $e")
        ctx.status(e.statusCode)
    }
}
