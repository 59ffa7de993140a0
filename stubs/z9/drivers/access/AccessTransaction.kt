// Stand-in for the host's AccessTransaction: a Cred's effective and expiry dates.
package z9.drivers.access

import java.util.Date
import z9.om.cred.Cred

object AccessTransaction {
    @JvmStatic
    fun getEffective(cred: Cred): Date? = cred.effective

    @JvmStatic
    fun getExpires(cred: Cred): Date? = cred.expires
}
