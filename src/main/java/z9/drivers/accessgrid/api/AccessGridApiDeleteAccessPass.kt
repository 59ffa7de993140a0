/*
 * Deletes a key card by sending a signed POST to the key-cards delete endpoint. The JSON naming
 * the card is signed, then sent URL-encoded in the query, with the account id and signature in
 * headers. A failed call throws AccessGridApiInvocationException; any status other than 200 or 204
 * throws HttpStatusCodeException.
 */
package z9.drivers.accessgrid.api

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.net.URLEncoder
import z9.webserver.HttpStatusCodeException

@Throws(AccessGridApiInvocationException::class, HttpStatusCodeException::class)
internal suspend fun AccessGridApi.deleteAccessPassAsync(cardId: String) {
    // This exact text, including its spacing, is both signed and sent, so the two must stay
    // identical.
    val sigPayload = """{"id": "${cardId}"}"""
    val signature = computeSignature(sigPayload)
    // Encoding happens after signing, so the signature covers the raw JSON rather than the escaped
    // query form.
    val sigPayloadEncoded = URLEncoder.encode(sigPayload, "UTF-8")
    val url = "${baseUrl}/v1/key-cards/${cardId}/delete?sig_payload=${sigPayloadEncoded}"
    if (logger.isTraceEnabled) {
        logger.trace("${logPrefix}POST url: ${url}")
    }
    val response = try {
        client.post {
            url(url)
            contentType(ContentType.Application.Json)
            header("X-ACCT-ID", accountId)
            header("X-PAYLOAD-SIG", signature)
        }
    } catch (e: Exception) {
        logger.info("${logPrefix}Unable to invoke POST to ${url}: ${e}")
        throw AccessGridApiInvocationException(e)
    }

    if (response.status.value !in listOf(HttpStatusCode.OK.value, HttpStatusCode.NoContent.value)) {
        logger.info("${logPrefix}Unable to invoke POST to ${url}: ${response.status.value}")
        // The response body is read and logged only for statuses that logBodyForStatus selects.
        if (logBodyForStatus(response.status.value)) {
            val body = response.bodyAsText()
            logger.warn("${logPrefix}body: ${body}")
        }
        throw HttpStatusCodeException(response.status.value)
    }
    return
}
