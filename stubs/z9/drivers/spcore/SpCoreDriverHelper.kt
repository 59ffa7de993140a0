// Stand-in for the host's SpCoreDriverHelper: every time zone id is one a controller takes as it is.
package z9.drivers.spcore

object SpCoreDriverHelper {
    @JvmStatic
    fun mapTimeZoneIdToControllerPreferred(timeZoneId: String): String = timeZoneId
}
