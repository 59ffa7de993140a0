// Stand-in for the host's Z9HealthCheck: a GET that throws unless it answers 200 (trusting localhost's own certificate).
package z9.tools

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import z9.util.SSLUtil

object Z9HealthCheck {
    private const val TIMEOUT_MS = 10_000

    @JvmStatic
    fun healthCheck(url: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // A local web server may run on a self-signed certificate of any name: trust it, for localhost only.
            if (connection is HttpsURLConnection && connection.url.host == "localhost") {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf(SSLUtil.createTrustAllCertsTrustManager()), SecureRandom())
                connection.sslSocketFactory = sslContext.socketFactory
                connection.setHostnameVerifier { host, _ -> host == "localhost" }
            }
            val status = connection.responseCode
            if (status != 200) {
                throw IllegalStateException("Health check of $url answered $status")
            }
        } finally {
            connection.disconnect()
        }
    }
}
