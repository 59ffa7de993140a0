package z9.drivers.accessgrid.api

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import org.apache.logging.log4j.Logger
import java.net.URLEncoder
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException

/**
 * The logger is named after AccessGridApi rather than this file, so its output groups with that
 * class.
 */
internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(AccessGridApi::class.java, "z9.drivers.accessgrid", "AccessGridApi")

/**
 * API implementation for AccessGrid Console API.
 *
 * @property client HTTP client for making API requests
 * @property baseUrl Base URL of the AccessGrid API (without trailing slash)
 * @property accountId Account ID for authentication
 * @property secretKey Secret key for HMAC-SHA256 request signing
 * @property logPrefix Optional prefix for log messages (default: empty string).
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AccessGridApi(
    internal val client: HttpClient,
    internal val baseUrl: String,
    internal val accountId: String,
    private val secretKey: String,
    internal val logPrefix: String = ""
) {
    /**
     * One JSON helper is shared by every call on this instance.
     */
    internal val apiJson = AccessGridApiJson()

    /**
     * Computes request signature using HMAC-SHA256.
     *
     * @param payload The request payload as JSON string (for POST/PATCH) or the signature payload (for GET)
     * @return Hexadecimal signature string
     */
    internal fun computeSignature(payload: String): String {
        // Step 1: Base64 encode the payload
        val base64Payload = Base64.getEncoder().encodeToString(payload.toByteArray(Charsets.UTF_8))

        // Step 2: Create HMAC-SHA256 using secret_key and base64-encoded payload
        val mac = Mac.getInstance("HmacSHA256")
        // The secret is used as raw UTF-8 bytes for the HMAC key. A new Mac is created and
        // initialised on every call, so concurrent requests never share one Mac instance.
        val secretKeySpec = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(secretKeySpec)
        // Important: HMAC the base64-encoded string, not the raw payload
        val hash = mac.doFinal(base64Payload.toByteArray(Charsets.UTF_8))

        // Step 3: Convert to hexadecimal
        return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * Determines whether to log the response body for a 4xx status code.
     *
     * @param statusCode HTTP status code
     * @return true if response body should be logged
     */
    internal fun logBodyForStatus(statusCode: Int): Boolean {
        // The range is inclusive, so 400 through 499 qualify. Client errors usually explain the
        // rejection in the body, while 5xx bodies are skipped.
        return statusCode in 400..499
    }

    /**
     * Lists access passes with optional filters and pagination.
     *
     * @param params Optional filter and pagination parameters
     * @return Paginated list of access passes with pagination metadata
     */
    fun listAccessPasses(params: ListAccessPassesParams? = null): ListAccessPassesResponseDto {
        // runBlocking blocks the calling thread until the suspending call finishes. Any exception
        // it throws propagates to the caller unchanged.
        return runBlocking {
            listAccessPassesAsync(params)
        }
    }

    /**
     * Issues a new access pass.
     *
     * @param request The issue access pass request
     * @return Issue access pass response
     * @throws AccessGridApiInvocationException if the HTTP invocation fails
     * @throws HttpStatusCodeException if the API returns a status code other than 200 or 201
     */
    fun issueAccessPass(request: IssueAccessPassRequest): IssueAccessPassResponseDto {
        // Serialisation runs before runBlocking. If the request cannot be converted, the method
        // throws before any URL is built or request sent.
        val jsonRequest = apiJson.toJsonStr(request)

        // The guard skips building the log string when debug is off.
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}issueAccessPass: $jsonRequest")
        }

        return runBlocking {
            // baseUrl must not end with a slash, or the path gets a double slash.
            val url = "$baseUrl/v1/key-cards"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}POST url: $url")
            }

            // The signature covers exactly this JSON string. The body sent below must be the same
            // string, byte for byte, so it is passed as text rather than re-serialised from the
            // request object.
            val payloadSignature = computeSignature(jsonRequest)
            val httpResponse: HttpResponse
            // Only transport failures are wrapped in AccessGridApiInvocationException. The status
            // check below sits outside this try, so HttpStatusCodeException reaches the caller
            // unwrapped.
            try {
                // X-ACCT-ID identifies the account, and X-PAYLOAD-SIG carries the hex HMAC of
                // jsonRequest. Both are needed on every signed call.
                httpResponse = client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("X-ACCT-ID", accountId)
                    header("X-PAYLOAD-SIG", payloadSignature)
                    // This sends the same jsonRequest that was signed above. Re-encoding the
                    // request here could change key order or spacing and make the server reject
                    // the signature.
                    setBody(jsonRequest)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke POST to $url: $e")
                throw AccessGridApiInvocationException(e)
            }

            // Only 200 and 201 count as success. Any other status, including other 2xx codes,
            // throws HttpStatusCodeException with that code.
            if (httpResponse.status.value !in listOf(200, 201)) {
                logger.info("${logPrefix}Unable to invoke POST to $url: ${httpResponse.status.value}")
                // The request and response bodies are logged only for 4xx. For 5xx and other
                // failures the body is never read, and only the status code is logged.
                if (logBodyForStatus(httpResponse.status.value)) {
                    logger.warn("${logPrefix}request: $jsonRequest")
                    val responseBody = httpResponse.bodyAsText()
                    logger.warn("${logPrefix}response: $responseBody")
                }
                throw HttpStatusCodeException(httpResponse.status.value)
            }

            val responseJson = httpResponse.bodyAsText()
            // The response is logged at info on every successful issue, not only when trace is on
            // as in the other calls.
            logger.info("${logPrefix}issueAccessPass response: $responseJson")

            // Parse failures are logged along with the raw JSON, and then the original exception
            // is rethrown unwrapped. A caller cannot tell it apart from other runtime errors by
            // type.
            try {
                apiJson.toIssueAccessPassResponseDto(responseJson)
            } catch (e: Exception) {
                logger.error("${logPrefix}Unable to parse response: $e")
                logger.error("${logPrefix}offending JSON: $responseJson")
                throw e
            }
        }
    }

    /**
     * Gets detailed information about a specific access pass.
     *
     * @param cardId The unique card identifier
     * @return Access pass details
     */
    fun getAccessPass(cardId: String): AccessPassDto {
        return runBlocking {
            getAccessPassAsync(cardId)
        }
    }

    /**
     * Updates an access pass.
     *
     * @param cardId The unique card identifier
     * @param request Update access pass request
     * @throws AccessGridApiInvocationException if the HTTP invocation fails
     * @throws HttpStatusCodeException if the API returns a status code other than 200 or 204
     */
    fun updateAccessPass(cardId: String, request: UpdateAccessPassRequest) {
        // As with POST, the JSON is built once and used both for signing and as the PATCH body.
        val jsonRequest = apiJson.toJsonStr(request)

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}updateAccessPass($cardId): $jsonRequest")
        }

        runBlocking {
            val url = "$baseUrl/v1/key-cards/$cardId"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}PATCH url: $url")
            }

            // The signature must be computed from the final jsonRequest that goes into setBody
            // below.
            val payloadSignature = computeSignature(jsonRequest)
            val httpResponse: HttpResponse
            try {
                httpResponse = client.patch(url) {
                    contentType(ContentType.Application.Json)
                    header("X-ACCT-ID", accountId)
                    header("X-PAYLOAD-SIG", payloadSignature)
                    setBody(jsonRequest)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke PATCH to $url: $e")
                throw AccessGridApiInvocationException(e)
            }

            // PATCH accepts 200 or 204. The method returns nothing, so the body is never read on
            // success. A 204 reply has no body anyway.
            if (httpResponse.status.value !in listOf(200, 204)) {
                logger.info("${logPrefix}Unable to invoke PATCH to $url: ${httpResponse.status.value}")
                if (logBodyForStatus(httpResponse.status.value)) {
                    logger.warn("${logPrefix}request: $jsonRequest")
                    val responseBody = httpResponse.bodyAsText()
                    logger.warn("${logPrefix}response: $responseBody")
                }
                throw HttpStatusCodeException(httpResponse.status.value)
            }
        }
    }

    /**
     * Suspends an access pass.
     *
     * @param cardId The unique card identifier
     */
    fun suspendAccessPass(cardId: String) {
        runBlocking {
            suspendAccessPassAsync(cardId)
        }
    }

    /**
     * Resumes a suspended access pass.
     *
     * @param cardId The unique card identifier
     */
    fun resumeAccessPass(cardId: String) {
        runBlocking {
            resumeAccessPassAsync(cardId)
        }
    }

    /**
     * Unlinks an access pass.
     *
     * @param cardId The unique card identifier
     */
    fun unlinkAccessPass(cardId: String) {
        runBlocking {
            unlinkAccessPassAsync(cardId)
        }
    }

    /**
     * Deletes an access pass.
     *
     * @param cardId The unique card identifier
     */
    fun deleteAccessPass(cardId: String) {
        runBlocking {
            deleteAccessPassAsync(cardId)
        }
    }

    /**
     * Gets detailed information about a specific card template.
     *
     * @param templateId The unique template identifier
     * @return Card template details mapped to CardTemplateDto
     */
    fun getCardTemplate(templateId: String): CardTemplateDto {
        return runBlocking {
            getCardTemplateAsync(templateId)
        }
    }

    /**
     * Creates a new card template.
     *
     * @param request The create card template request
     * @return Create card template response
     * @throws AccessGridApiInvocationException if the HTTP invocation fails
     * @throws HttpStatusCodeException if the API returns a status code other than 200 or 201
     */
    fun createCardTemplate(request: CreateCardTemplateRequest): CreateCardTemplateResponseDto {
        val jsonRequest = apiJson.toJsonStr(request)

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}createCardTemplate: $jsonRequest")
        }

        return runBlocking {
            val url = "$baseUrl/v1/console/card-templates"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}POST url: $url")
            }

            // The signature is computed over the same string passed to setBody, as in
            // issueAccessPass.
            val payloadSignature = computeSignature(jsonRequest)
            val httpResponse: HttpResponse
            try {
                httpResponse = client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("X-ACCT-ID", accountId)
                    header("X-PAYLOAD-SIG", payloadSignature)
                    setBody(jsonRequest)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke POST to $url: $e")
                throw AccessGridApiInvocationException(e)
            }

            if (httpResponse.status.value !in listOf(200, 201)) {
                logger.info("${logPrefix}Unable to invoke POST to $url: ${httpResponse.status.value}")
                if (logBodyForStatus(httpResponse.status.value)) {
                    logger.warn("${logPrefix}request: $jsonRequest")
                    val responseBody = httpResponse.bodyAsText()
                    logger.warn("${logPrefix}response: $responseBody")
                }
                throw HttpStatusCodeException(httpResponse.status.value)
            }

            // The body is read only after the status check passed, so it is read once on either
            // path.
            val responseJson = httpResponse.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseJson")
            }

            try {
                apiJson.toCreateCardTemplateResponseDto(responseJson)
            } catch (e: Exception) {
                logger.error("${logPrefix}Unable to parse response: $e")
                logger.error("${logPrefix}offending JSON: $responseJson")
                throw e
            }
        }
    }

    /**
     * Gets event log for a specific pass template.
     *
     * @param templateId The unique template identifier
     * @param filters Optional event log filters
     * @return Paginated event log response
     */
    fun getEventLog(templateId: String, filters: EventLogFilters? = null): EventLogResponseDto {
        return runBlocking {
            getEventLogAsync(templateId, filters)
        }
    }

    /**
     * Lists pass template pairs.
     *
     * @param page Optional page number
     * @param perPage Optional records per page
     * @return Paginated pass template pairs list (ListPassTemplatePairsResponseDto)
     * @throws AccessGridApiInvocationException if the HTTP invocation fails
     * @throws HttpStatusCodeException if the API returns a status code other than 200
     */
    fun listPassTemplatePairs(page: Int? = null, perPage: Int? = null): ListPassTemplatePairsResponseDto {
        return runBlocking {
            // Build signature payload for query parameters
            // The signature needs to be computed on a specific string format
            val sigPayload = """{"id":"pass-template-pairs"}"""
            // A GET carries no body, so this fixed JSON text is signed instead. The same text is
            // sent as sig_payload, so the server gets both the payload and its signature. Changing
            // one string without the other breaks verification.
            val payloadSignature = computeSignature(sigPayload)
            // URL encode the signature payload for use in query string
            val encodedSigPayload = URLEncoder.encode(sigPayload, "UTF-8")

            // The order is page, then per_page, then sig_payload. Nulls are dropped rather than
            // sent as empty values.
            val queryParams = mutableListOf<String>()
            if (page != null) queryParams.add("page=$page")
            if (perPage != null) queryParams.add("per_page=$perPage")
            // sig_payload is always added, and always last. page and per_page are left out when
            // null. For example, page=2 and perPage=50 give
            // "page=2&per_page=50&sig_payload=%7B%22id%22%3A%22pass-template-pairs%22%7D".
            queryParams.add("sig_payload=$encodedSigPayload")

            val queryString = queryParams.joinToString("&")
            val url = "$baseUrl/v1/console/pass-template-pairs?$queryString"

            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}GET url: $url")
            }

            val httpResponse: HttpResponse
            try {
                httpResponse = client.get(url) {
                    contentType(ContentType.Application.Json)
                    header("X-ACCT-ID", accountId)
                    header("X-PAYLOAD-SIG", payloadSignature)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET to $url: $e")
                throw AccessGridApiInvocationException(e)
            }

            // GET calls accept only 200. Any other status, including 204, throws.
            if (httpResponse.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke GET to $url: ${httpResponse.status.value}")
                // A GET has no request body, so only the response body is logged for 4xx.
                if (logBodyForStatus(httpResponse.status.value)) {
                    val responseBody = httpResponse.bodyAsText()
                    logger.warn("${logPrefix}body: $responseBody")
                }
                throw HttpStatusCodeException(httpResponse.status.value)
            }

            val responseJson = httpResponse.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseJson")
            }
            try {
                apiJson.toListPassTemplatePairsResponseDto(responseJson)
            } catch (e: Exception) {
                logger.error("${logPrefix}Unable to parse response: $e")
                logger.error("${logPrefix}offending JSON: $responseJson")
                throw e
            }
        }
    }

    /**
     * Lists all webhooks for the account.
     *
     * @param page Optional page number
     * @param perPage Optional records per page
     * @return Paginated webhooks list (ListWebhooksResponseDto)
     * @throws AccessGridApiInvocationException if the HTTP invocation fails
     * @throws HttpStatusCodeException if the API returns a status code other than 200
     */
    fun listWebhooks(page: Int? = null, perPage: Int? = null): ListWebhooksResponseDto {
        return runBlocking {
            // Build signature payload for query parameters
            val sigPayload = """{"id":"webhooks"}"""
            val payloadSignature = computeSignature(sigPayload)
            // URLEncoder turns the braces, quotes and colon into escapes, so {"id":"webhooks"}
            // becomes %7B%22id%22%3A%22webhooks%22%7D in the query.
            val encodedSigPayload = URLEncoder.encode(sigPayload, "UTF-8")

            val queryParams = mutableListOf<String>()
            if (page != null) queryParams.add("page=$page")
            if (perPage != null) queryParams.add("per_page=$perPage")
            queryParams.add("sig_payload=$encodedSigPayload")

            val queryString = queryParams.joinToString("&")
            val url = "$baseUrl/v1/console/webhooks?$queryString"

            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}GET url: $url")
            }

            val httpResponse: HttpResponse
            try {
                httpResponse = client.get(url) {
                    contentType(ContentType.Application.Json)
                    header("X-ACCT-ID", accountId)
                    header("X-PAYLOAD-SIG", payloadSignature)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET to $url: $e")
                throw AccessGridApiInvocationException(e)
            }

            // Only 200 is accepted here, the same as listPassTemplatePairs.
            if (httpResponse.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke GET to $url: ${httpResponse.status.value}")
                if (logBodyForStatus(httpResponse.status.value)) {
                    val responseBody = httpResponse.bodyAsText()
                    logger.warn("${logPrefix}body: $responseBody")
                }
                throw HttpStatusCodeException(httpResponse.status.value)
            }

            val responseJson = httpResponse.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseJson")
            }
            try {
                apiJson.toListWebhooksResponseDto(responseJson)
            } catch (e: Exception) {
                logger.error("${logPrefix}Unable to parse response: $e")
                logger.error("${logPrefix}offending JSON: $responseJson")
                throw e
            }
        }
    }

    /**
     * Creates a new webhook for the account.
     *
     * @param request The create webhook request
     * @return The newly created webhook details (CreateWebhookResponseDto)
     * @throws AccessGridApiInvocationException if the HTTP invocation fails
     * @throws HttpStatusCodeException if the API returns a status code other than 200 or 201
     */
    fun createWebhook(request: CreateWebhookRequest): CreateWebhookResponseDto {
        val jsonRequest = apiJson.toJsonStr(request)

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}createWebhook: $jsonRequest")
        }

        return runBlocking {
            val url = "$baseUrl/v1/console/webhooks"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}POST url: $url")
            }

            // The webhook JSON is signed exactly as sent, the same as the other POST calls.
            val payloadSignature = computeSignature(jsonRequest)
            val httpResponse: HttpResponse
            try {
                httpResponse = client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("X-ACCT-ID", accountId)
                    header("X-PAYLOAD-SIG", payloadSignature)
                    setBody(jsonRequest)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke POST to $url: $e")
                throw AccessGridApiInvocationException(e)
            }

            if (httpResponse.status.value !in listOf(200, 201)) {
                logger.info("${logPrefix}Unable to invoke POST to $url: ${httpResponse.status.value}")
                if (logBodyForStatus(httpResponse.status.value)) {
                    logger.warn("${logPrefix}request: $jsonRequest")
                    val responseBody = httpResponse.bodyAsText()
                    logger.warn("${logPrefix}response: $responseBody")
                }
                throw HttpStatusCodeException(httpResponse.status.value)
            }

            val responseJson = httpResponse.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseJson")
            }

            // Always log full response for webhook creation
            logger.info("${logPrefix}createWebhook response status: ${httpResponse.status.value}")
            // Each header prints as name=[values], because a header can hold several values.
            logger.info("${logPrefix}createWebhook response headers: ${httpResponse.headers.entries().map { "${it.key}=${it.value}" }}")
            // This logs at info regardless of trace settings, alongside the status and headers
            // above.
            logger.info("${logPrefix}createWebhook response body: $responseJson")

            try {
                apiJson.toCreateWebhookResponseDto(responseJson)
            } catch (e: Exception) {
                logger.error("${logPrefix}Unable to parse response: $e")
                logger.error("${logPrefix}offending JSON: $responseJson")
                throw e
            }
        }
    }

    /**
     * Deletes a specific webhook.
     *
     * @param webhookId The unique webhook identifier
     */
    fun deleteWebhook(webhookId: String) {
        runBlocking {
            deleteWebhookAsync(webhookId)
        }
    }
}
