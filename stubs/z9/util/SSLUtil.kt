// Stand-in for the host's SSLUtil: a trust manager that accepts every certificate (used for localhost only).
package z9.util

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

object SSLUtil {
    @JvmStatic
    fun createTrustAllCertsTrustManager(): X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
