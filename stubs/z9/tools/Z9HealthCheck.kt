// Stand-in for the host's Z9HealthCheck: a GET that throws unless it answers 200 (trusting localhost's own certificate).
package z9.tools

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.time.Duration
import javax.net.ssl.SSLContext
import z9.util.SSLUtil

object Z9HealthCheck {
    @JvmStatic
    fun healthCheck(url: String) {
        val uri = URI(url)
        val builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
        if (uri.host == "localhost") {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(SSLUtil.createTrustAllCertsTrustManager()), SecureRandom())
            builder.sslContext(sslContext)
        }
        val response = builder.build().send(
            HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).GET().build(),
            HttpResponse.BodyHandlers.discarding()
        )
        if (response.statusCode() != 200) {
            throw IllegalStateException("Health check of $url answered ${response.statusCode()}")
        }
    }
}
