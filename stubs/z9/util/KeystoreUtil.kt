// Stand-in for the host's KeystoreUtil: makes a self-signed PKCS12 keystore with the JDK's keytool when none is at the path.
package z9.util

import java.io.File
import z9.config.AccessGridWebhookConfig

object KeystoreUtil {
    @JvmStatic
    fun generateKeystoreIfMissing(keystoreConfig: AccessGridWebhookConfig.KeystoreConfig) {
        val file = File(keystoreConfig.keystore)
        if (file.exists()) {
            return
        }
        file.absoluteFile.parentFile?.mkdirs()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "webhook", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", keystoreConfig.keystorePassword, "-keypass", keystoreConfig.keystorePassword
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) {
            throw IllegalStateException("keytool failed: $output")
        }
    }
}
