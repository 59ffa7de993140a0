/*
 * Looks up localized strings in the accessgrid messages bundle. Domain2AccessGrid calls hasString
 * before getString to decide whether to fall back to a generated event name.
 */
package z9.drivers.accessgrid

import java.util.Locale
import z9.presentation.MultiLocaleMessages

object Messages {
    private const val BUNDLE_NAME = "z9.drivers.accessgrid.messages"

    fun getString(key: String): String = multiLocaleMessages.getString_DefaultLocale(key)

    fun getString(locale: Locale?, key: String): String = multiLocaleMessages.getString(locale, key)

    fun hasString(locale: Locale?, key: String): Boolean = multiLocaleMessages.hasString(locale, key)

    private val multiLocaleMessages = MultiLocaleMessages(BUNDLE_NAME, Messages::class.java)
}
