// Stand-in for the AccessGrid web API server's webhook delivery: posts CloudEvents to subscribed webhook URLs.
package agserver

import org.apache.logging.log4j.LogManager
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

/** Delivers one CloudEvent at a time; a failed delivery is logged and never thrown. */
class CloudEventDelivery {
    class Delivery(val url: String, val privateKey: String, val type: String, val json: String)

    private val logger = LogManager.getLogger(CloudEventDelivery::class.java)

    // Webhook receivers here run on self-signed certificates, so HTTPS deliveries trust any certificate.
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(2))
        .sslContext(SSLContext.getInstance("TLS").apply { init(null, arrayOf(TrustAll), null) })
        .build()

    fun deliver(d: Delivery) {
        try {
            val request = HttpRequest.newBuilder(URI(d.url))
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer ${d.privateKey}")
                .POST(HttpRequest.BodyPublishers.ofString(d.json))
                .build()
            val status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
            if (status !in 200..299) {
                logger.warn("Delivery of ${d.type} to ${d.url} answered $status")
            } else if (logger.isDebugEnabled) {
                logger.debug("Delivered ${d.type} to ${d.url}")
            }
        } catch (e: Exception) {
            logger.warn("Delivery of ${d.type} to ${d.url} failed: $e")
        }
    }

    private object TrustAll : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) {}
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
