/*
 * Fetches one key card by ID and parses the reply into an AccessPassDto. A small JSON payload is
 * signed with computeSignature. The signature and account ID go in headers, and the same payload,
 * URL-encoded, goes in the query string. Transport errors, non-200 statuses and unparseable bodies
 * each end in a different exception.
 */
package z9.drivers.accessgrid.api

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.net.URLEncoder
import z9.webserver.HttpStatusCodeException

internal suspend fun AccessGridApi.getAccessPassAsync(cardId: String): AccessPassDto {
    // The signed JSON payload is also passed along in the query string
    val sigPayload = """{"id": "$cardId"}"""
    val signature = computeSignature(sigPayload)
    // Encoded from the very string that was signed, so the query carries the signed text exactly.
    val sigPayloadEncoded = URLEncoder.encode(sigPayload, "UTF-8")
    val url = "$baseUrl/v1/key-cards/$cardId?sig_payload=$sigPayloadEncoded"
    if (logger.isTraceEnabled) logger.trace("${logPrefix}GET url: $url")
    val response = try {
        client.get(url) {
            contentType(ContentType.Application.Json)
            header("X-ACCT-ID", accountId)
            header("X-PAYLOAD-SIG", signature)
        }
    } catch (e: Exception) {
        logger.info("${logPrefix}Unable to invoke GET to $url: $e")
        throw AccessGridApiInvocationException(e)
    }
    // Only status 200 counts as success; any other code, including other 2xx codes, ends in
    // HttpStatusCodeException.
    if (response.status.value != 200) {
        logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
        if (logBodyForStatus(response.status.value)) logger.warn("${logPrefix}body: ${response.bodyAsText()}")
        throw HttpStatusCodeException(response.status.value)
    }
    val responseBody = response.bodyAsText()
    if (logger.isTraceEnabled) logger.trace("${logPrefix}responseBody: $responseBody")
    return try {
        apiJson.toAccessPassDto(responseBody)
    } catch (e: Exception) {
        logger.error("${logPrefix}Unable to parse response: $e")
        logger.error("${logPrefix}offending JSON: $responseBody")
        throw e
    }
}
