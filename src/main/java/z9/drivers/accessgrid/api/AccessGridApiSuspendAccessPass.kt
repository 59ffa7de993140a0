/*
 * Suspends a key card through the AccessGrid service. It signs a small JSON payload naming the
 * card, sends that payload in the query of a POST to the suspend endpoint, and checks the status.
 * A thrown exception is the only failure signal, and nothing is returned.
 */
package z9.drivers.accessgrid.api

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.net.URLEncoder

import z9.webserver.HttpStatusCodeException

internal suspend fun AccessGridApi.suspendAccessPassAsync(cardId: String) {

    val sigPayload = """{"id": "$cardId"}"""
    val signature = computeSignature(sigPayload)

    val sigPayloadEncoded = URLEncoder.encode(sigPayload, "UTF-8")

    // No request body is set: the card id travels in the path and the signed payload in the
    // sig_payload query parameter.
    val url = "$baseUrl/v1/key-cards/$cardId/suspend?sig_payload=$sigPayloadEncoded"

    if (logger.isTraceEnabled) logger.trace("${logPrefix}POST url: $url")

    val response: HttpResponse = try {
        client
            .post {
                url(url)
                contentType(ContentType.Application.Json)

                header("X-ACCT-ID", accountId)
                header("X-PAYLOAD-SIG", signature)
            }
    } catch (e: Exception) {
        logger.info("${logPrefix}Unable to invoke POST to $url: $e")
        throw AccessGridApiInvocationException(e)
    }

    val status = response.status.value
    // Both 200 and 204 count as success.
    if (status !in listOf(200, 204)) {
        logger.info("${logPrefix}Unable to invoke POST to $url: $status")
        // logBodyForStatus decides, per status code, whether the error body is read and logged.
        if (logBodyForStatus(status)) {
            val body = response.bodyAsText()
            logger.warn("${logPrefix}body: $body")
        }
        throw HttpStatusCodeException(status)
    }

}
