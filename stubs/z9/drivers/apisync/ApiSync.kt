// Stand-in for the host's API sync types: ApiSyncTaskElement, SyncUpdateSpec, ApiSyncPollEvtsIterator, UnusedApiSyncSelectiveDeleteIterator.
package z9.drivers.apisync

import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

interface ApiSyncPollEvtsIterator {
    fun hasMore(): Boolean
}

/** The selective-delete iterator type of a driver that does not use one. */
class UnusedApiSyncSelectiveDeleteIterator

/** What a done update writes to its SyncStateElement. */
class SyncUpdateSpec(var remoteTag: String?)

class ApiSyncTaskElement(
    val syncObjType: SyncObjType,
    val obj: Any?,
    val objUnid: Int,
    val syncStateElement: SyncStateElement,
    val syncUpdateSpec: SyncUpdateSpec?,
) {
    var apiUpdate: Any? = null
    var apiDelete: Any? = null
}
