/*
 * Lists access passes (key cards) with a signed GET to /v1/key-cards. The signed payload names
 * template_id when one is given, or the literal "key-cards" otherwise. Optional filters and paging
 * become query parameters, followed by the URL-encoded payload. The request is sent with the
 * account id and signature headers. Transport errors are wrapped in
 * AccessGridApiInvocationException, and any non-200 status becomes HttpStatusCodeException after
 * its Location header or body is logged. A successful body is parsed into
 * ListAccessPassesResponseDto, and its counts are logged.
 */
package z9.drivers.accessgrid.api

import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import java.net.URLEncoder

import z9.webserver.HttpStatusCodeException

internal suspend fun AccessGridApi.listAccessPassesAsync(params: ListAccessPassesParams?): ListAccessPassesResponseDto {
    val templateId = params?.template_id
    // This payload has a space after the colon, unlike the event-log payload, so its signature is
    // over different bytes. For example, template_id "t1" gives {"id": "t1"}, and no template
    // gives {"id": "key-cards"}.
    val sigPayload = if (templateId != null) {
        """{"id": "$templateId"}"""
    } else {
        """{"id": "key-cards"}"""
    }
    val signature = computeSignature(sigPayload)
    val encodedSigPayload = URLEncoder.encode(sigPayload, "UTF-8")

    val queryParams = mutableListOf<String>()
    // A null params object yields a query of only sig_payload. template_id is sent both as a
    // filter and inside the signed payload.
    params?.let {
        it.template_id?.let { p -> queryParams.add("template_id=${URLEncoder.encode(p, "UTF-8")}") }
        it.state?.let { p -> queryParams.add("state=${URLEncoder.encode(p, "UTF-8")}") }
        it.page?.let { p -> queryParams.add("page=$p") }
        it.per_page?.let { p -> queryParams.add("per_page=$p") }
    }
    queryParams.add("sig_payload=$encodedSigPayload")
    val url = "$baseUrl/v1/key-cards?${queryParams.joinToString("&")}"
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
    // Any status but 200 throws, including redirects, which are not followed here.
    if (response.status.value != 200) {
        logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
        // For a 3xx status, the Location header is logged so the redirect target is visible. It
        // may be null if the header is absent.
        if (response.status.value in 300..399) {
            val location = response.headers[HttpHeaders.Location]
            logger.warn("${logPrefix}Redirect location: $location")
        }
        if (logBodyForStatus(response.status.value)) {
            val body = response.bodyAsText()
            logger.warn("${logPrefix}body: $body")
        }
        throw HttpStatusCodeException(response.status.value)
    }
    val responseBody = response.bodyAsText()
    return try {
        // The summary is logged at info only after a successful parse. A parse exception skips it
        // and goes to the catch block.
        val dto = apiJson.toListAccessPassesResponseDto(responseBody)
        logger.info("${logPrefix}listAccessPasses: count=${dto.count} total_count=${dto.total_count} page=${dto.page}/${dto.total_pages}")
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}listAccessPasses response: $responseBody")
        }
        dto
    } catch (e: Exception) {
        logger.error("${logPrefix}Unable to parse response: $e")
        logger.error("${logPrefix}offending JSON: $responseBody")
        // The original parse exception is rethrown as is, after the offending JSON has been
        // logged.
        throw e
    }
}
