// Stand-in for the host's ObjectModel: casts an entity after unwrapping a Hibernate proxy.
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    @JvmStatic
    fun <T> proxySafeCast(obj: Any, clazz: Class<T>): T = clazz.cast(Hibernate.unproxy(obj))
}
