/*
 * Fetches the event log of one card template with a signed GET request. A fixed JSON payload
 * holding the template id is passed to computeSignature, and the optional filters become query
 * parameters ahead of the URL-encoded payload. The request carries the account id and signature
 * headers. Transport errors are wrapped in AccessGridApiInvocationException, any status other than
 * 200 becomes HttpStatusCodeException, and a body that fails to parse is logged and rethrown.
 */
package z9.drivers.accessgrid.api

import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.net.URLEncoder

import z9.webserver.HttpStatusCodeException

internal suspend fun AccessGridApi.getEventLogAsync(
    templateId: String,
    filters: EventLogFilters?
): EventLogResponseDto {
    // Build the sig_payload — always {"id":"<templateId>"} regardless of event filters
    val sigPayload = """{"id":"$templateId"}"""
    // The signature is taken over the raw payload string, while only the query copy below is
    // URL-encoded.
    val signature = computeSignature(sigPayload)
    val encodedSigPayload = URLEncoder.encode(sigPayload, "UTF-8")

    // Build URL with query params
    val params = mutableListOf<String>()
    // With null filters, or all filter fields null, the query holds only sig_payload. Text filters
    // are URL-encoded, so a device of "a b" is sent as "device=a+b". Page values are added as they
    // stand.
    filters?.let {
        it.device?.let { p -> params.add("device=${URLEncoder.encode(p, "UTF-8")}") }
        it.start_date?.let { p -> params.add("start_date=${URLEncoder.encode(p, "UTF-8")}") }
        it.end_date?.let { p -> params.add("end_date=${URLEncoder.encode(p, "UTF-8")}") }
        it.event_type?.let { p -> params.add("event_type=${URLEncoder.encode(p, "UTF-8")}") }
        it.page?.let { p -> params.add("page=$p") }
        it.per_page?.let { p -> params.add("per_page=$p") }
    }
    // sig_payload is always appended, and always last.
    params.add("sig_payload=$encodedSigPayload")
    val url = "$baseUrl/v1/console/card-templates/$templateId/logs?${params.joinToString("&")}"
    if (logger.isTraceEnabled) {
        logger.trace("${logPrefix}GET url: $url")
    }

    val response = try {
        client.prepareGet(url) {
            contentType(ContentType.Application.Json)
            header("X-ACCT-ID", accountId)
            header("X-PAYLOAD-SIG", signature)
        }.execute()
    } catch (e: Exception) {
        logger.info("${logPrefix}Unable to invoke GET to $url: $e")
        throw AccessGridApiInvocationException(e)
    }

    // Only exactly 200 counts as success, so a 204 also throws.
    if (response.status.value != 200) {
        logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
        // The body is read only when logBodyForStatus allows it for this status.
        if (logBodyForStatus(response.status.value)) {
            val body = response.bodyAsText()
            logger.warn("${logPrefix}body: $body")
        }
        throw HttpStatusCodeException(response.status.value)
    }

    val responseBody = response.bodyAsText()
    if (logger.isTraceEnabled) {
        logger.trace("${logPrefix}responseBody: $responseBody")
    }
    // A parse failure is rethrown unchanged, not wrapped like the transport errors.
    return try {
        apiJson.toEventLogResponseDto(responseBody)
    } catch (e: Exception) {
        logger.error("${logPrefix}Unable to parse response: $e")
        logger.error("${logPrefix}offending JSON: $responseBody")
        throw e
    }
}
