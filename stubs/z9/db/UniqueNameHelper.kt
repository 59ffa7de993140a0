// Stand-in for the host's UniqueNameHelper: appends " (2)", " (3)"... while another Dev has the name.
package z9.db

import org.hibernate.Session
import z9.om.dev.Dev

object UniqueNameHelper {
    @JvmStatic
    fun ensureNameUnique_Dev(dev: Dev, session: Session) {
        val base = dev.name
        var n = 1
        while (nameTaken(dev, session)) {
            n++
            dev.name = "$base ($n)"
        }
    }

    private fun nameTaken(dev: Dev, session: Session): Boolean {
        val others = session.createQuery("select d.unid from Dev d where d.name = :name")
            .setParameter("name", dev.name)
            .list()
        return others.any { it != dev.unid }
    }
}
