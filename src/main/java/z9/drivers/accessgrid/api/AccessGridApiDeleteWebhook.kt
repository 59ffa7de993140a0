/*
 * Deletes a webhook by sending a signed DELETE to the console webhooks endpoint. The JSON naming
 * the webhook is signed, then sent URL-encoded as sig_payload, with the account id and signature
 * in headers. A transport failure throws AccessGridApiInvocationException; any status other than
 * 200 or 204 throws HttpStatusCodeException.
 */
package z9.drivers.accessgrid.api

import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.net.URLEncoder
import z9.webserver.HttpStatusCodeException

@Throws(AccessGridApiInvocationException::class, HttpStatusCodeException::class)
internal suspend fun AccessGridApi.deleteWebhookAsync(webhookId: String) {
    // Unlike the key-card payload, this one has no space after the colon, and the signed bytes
    // must match the query value exactly.
    val sigPayload = """{"id":"${webhookId}"}"""
    val signature = computeSignature(sigPayload)
    val sigPayloadEncoded = URLEncoder.encode(sigPayload, "UTF-8")
    val url = "${baseUrl}/v1/console/webhooks/${webhookId}?sig_payload=${sigPayloadEncoded}"
    if (logger.isTraceEnabled) {
        logger.trace("${logPrefix}DELETE url: ${url}")
    }
    val response = try {
        client.delete {
            url(url)
            contentType(ContentType.Application.Json)
            header("X-ACCT-ID", accountId)
            header("X-PAYLOAD-SIG", signature)
        }
    } catch (e: Exception) {
        logger.info("${logPrefix}Unable to invoke DELETE to ${url}: ${e}")
        throw AccessGridApiInvocationException(e)
    }

    // Both 200 and 204 count as success, because the call returns no data either way.
    if (response.status.value !in listOf(HttpStatusCode.OK.value, HttpStatusCode.NoContent.value)) {
        logger.info("${logPrefix}Unable to invoke DELETE to ${url}: ${response.status.value}")
        if (logBodyForStatus(response.status.value)) {
            val body = response.bodyAsText()
            logger.warn("${logPrefix}body: ${body}")
        }
        throw HttpStatusCodeException(response.status.value)
    }
    return
}
