// Stand-in for the host's NullSafe helpers.
package z9.util

object NullSafe {
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isNullOrBlank(s: String?): Boolean = s == null || s.isBlank()
}
