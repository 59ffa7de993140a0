// Stand-in for the host's MultiLocaleMessages: a ResourceBundle per locale, loaded with the given class's loader.
package z9.presentation

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

class MultiLocaleMessages(private val bundleName: String, private val clazz: Class<*>) {
    private val bundles = ConcurrentHashMap<Locale, ResourceBundle>()

    private fun bundle(locale: Locale?): ResourceBundle {
        val l = locale ?: Locale.getDefault()
        return bundles.getOrPut(l) { ResourceBundle.getBundle(bundleName, l, clazz.classLoader) }
    }

    fun getString_DefaultLocale(key: String): String = getString(null, key)

    fun getString(locale: Locale?, key: String): String = bundle(locale).getString(key)

    fun hasString(locale: Locale?, key: String): Boolean =
        try {
            bundle(locale).containsKey(key)
        } catch (e: MissingResourceException) {
            false
        }
}
