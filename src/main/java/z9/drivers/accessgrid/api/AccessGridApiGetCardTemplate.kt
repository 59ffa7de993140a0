/*
 * Fetches one card template by ID and parses the reply into a CardTemplateDto, using the same
 * signed-request steps as the key-card fetch. A JSON payload naming the ID is signed, the
 * signature and account ID travel as headers, and the payload is repeated URL-encoded in the query
 * string.
 */
package z9.drivers.accessgrid.api

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.net.URLEncoder
import z9.webserver.HttpStatusCodeException

internal suspend fun AccessGridApi.getCardTemplateAsync(templateId: String): CardTemplateDto {
    // The signed JSON payload is also passed along in the query string
    val sigPayload = """{"id":"$templateId"}"""
    val signature = computeSignature(sigPayload)
    val sigPayloadEncoded = URLEncoder.encode(sigPayload, "UTF-8")
    val url = "$baseUrl/v1/console/card-templates/$templateId?sig_payload=$sigPayloadEncoded"
    if (logger.isTraceEnabled) logger.trace("${logPrefix}GET url: $url")
    val response = try {
        client.get(url) {
            contentType(ContentType.Application.Json)
            header("X-ACCT-ID", accountId)
            header("X-PAYLOAD-SIG", signature)
        }
    } catch (e: Exception) {
        logger.info("${logPrefix}Unable to invoke GET to $url: $e")
        // Network or client failures are wrapped so callers can tell them apart from the
        // HttpStatusCodeException thrown for a non-200 reply.
        throw AccessGridApiInvocationException(e)
    }
    if (response.status.value != 200) {
        logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
        if (logBodyForStatus(response.status.value)) logger.warn("${logPrefix}body: ${response.bodyAsText()}")
        throw HttpStatusCodeException(response.status.value)
    }
    val responseBody = response.bodyAsText()
    if (logger.isTraceEnabled) logger.trace("${logPrefix}responseBody: $responseBody")
    return try {
        apiJson.toCardTemplateDto(responseBody)
    } catch (e: Exception) {
        logger.error("${logPrefix}Unable to parse response: $e")
        logger.error("${logPrefix}offending JSON: $responseBody")
        // Parse errors are logged with the raw JSON and rethrown unchanged.
        throw e
    }
}
