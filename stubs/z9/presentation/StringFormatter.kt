// Stand-in for the host's StringFormatter: readable names of enum values.
package z9.presentation

import z9.om.dev.DevMod

class StringFormatter private constructor(val language: String?) {
    fun devModToStr(devMod: DevMod): String =
        devMod.name.split('_').joinToString(" ") { it.lowercase().replaceFirstChar { c -> c.uppercase() } }

    companion object {
        @JvmStatic
        fun INSTANCE(language: String?): StringFormatter = StringFormatter(language)
    }
}
