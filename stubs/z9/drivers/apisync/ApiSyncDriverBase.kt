// Stand-in for the host's API sync engine: connects each controller of the driver's dev mod and keeps its Creds in step through a SyncState.
package z9.drivers.apisync

import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.om.cred.Cred
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncState
import z9.om.sync.SyncStateElement

abstract class ApiSyncDriverBase<API, CACHE, D2A, SDI, PEI : ApiSyncPollEvtsIterator, CSE>(
    val platform: DevPlatform,
    val displayName: String,
    val requiredDevModSSR: DevMod,
    val syncDomainObjects: Array<SyncObjType>,
    val syncDomainObjectSubTypes: Set<SyncObjSubType>,
    val apiBatchSize: Map<SyncObjType, Int>,
    val pollIntervalMs: Long?,
    val driverPollGarbageCollectIntervalMs: Long,
    val controllerPollGarbageCollectIntervalMs: Long,
    protected val logger: Logger
) : DriverBase(logger) {

    /** The connection settings are read from the Controller; a change of them gives the controller a new state. */
    inner class ControllerState(
        val controllerRef: EvtDevRef,
        val logPrefix: String,
        val accountRef: EvtAccountRef?,
        val accountUnid: Int?,
        val controllerAddress: String?,
        val controllerPort: Int?,
        val controllerDisableEncryption: Boolean,
        val controllerUsername: String?,
        val controllerPassword: String?,
    ) {
        val settings get() = listOf(logPrefix, accountUnid, controllerAddress, controllerPort, controllerDisableEncryption, controllerUsername, controllerPassword)
        var cache: CACHE? = null
        var api: API? = null
        var domain2api: D2A? = null
        var pollEvtsIterator: PEI? = null
        var connectionAttempts = 0
        var lastPollEvtsMs = 0L
        var lastMaintainConnectMs = 0L
    }

    /** States of the connected or connecting controllers, by controller unid. */
    val controllerStates = ConcurrentHashMap<Int, ControllerState>()

    private var executor: RoundRobinScheduledExecutorService? = null

    open val numExecutorThreads: Int get() = 1

    abstract fun doLoadCache(controllerState: ControllerState)
    abstract fun doConnect(controllerState: ControllerState)
    abstract fun doMaintainConnect(controllerState: ControllerState)
    abstract fun periodicSync(controllerState: ControllerState)
    abstract fun pollEvts(controllerState: ControllerState)
    abstract fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)
    abstract fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)
    abstract fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement)
    abstract fun postExecuteSyncTaskElements(controllerState: ControllerState, taskElements: List<ApiSyncTaskElement>)

    open fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        val executor = RoundRobinScheduledExecutorService(threadGroup, "<$displayName>", numExecutorThreads)
        this.executor = executor
        executor.scheduleWithFixedDelay({
            try {
                cycle()
            } catch (e: Exception) {
                logger.error("cycle failed: $e", e)
            }
        }, 0, CYCLE_DELAY_MS)
    }

    /** Stops the scheduled cycles and waits for a running one to end. */
    fun stop() {
        executor?.shutdownNow()
        executor?.join(STOP_JOIN_MS)
    }

    override fun getThreads(): List<Thread>? = executor?.allThreads

    override fun healthCheck() {
        super.healthCheck()
        executor?.let { healthCheck(it) }
    }

    /** One cycle of the engine: find the controllers, connect them, sync, poll and maintain. Cycles never overlap. */
    @Synchronized
    fun cycle() {
        refreshControllerStates()
        for (state in controllerStates.values) {
            if (state.api == null) {
                try {
                    doLoadCache(state)
                    doConnect(state)
                    state.lastMaintainConnectMs = System.currentTimeMillis()
                } catch (e: Exception) {
                    logger.warn("${state.logPrefix}connect failed (attempt ${state.connectionAttempts + 1}): $e")
                    state.connectionAttempts++
                    continue
                }
            }
            for (objType in syncDomainObjects) {
                sync(state, objType)
            }
            val now = System.currentTimeMillis()
            if (now - state.lastPollEvtsMs >= (pollIntervalMs ?: DEFAULT_POLL_INTERVAL_MS)) {
                state.lastPollEvtsMs = now
                pollEvts(state)
            }
            periodicSync(state)
            if (now - state.lastMaintainConnectMs >= MAINTAIN_CONNECT_INTERVAL_MS) {
                state.lastMaintainConnectMs = now
                try {
                    doMaintainConnect(state)
                } catch (e: Exception) {
                    logger.warn("${state.logPrefix}doMaintainConnect failed, reconnecting: $e")
                    state.api = null
                }
            }
        }
    }

    private fun refreshControllerStates() {
        val session = dbFacade.openSessionNoCache()
        try {
            val controllers = session.createQuery(
                "from Controller c where c.enabled = true and c.devMod = :devMod", Controller::class.java
            ).setParameter("devMod", requiredDevModSSR).list()
            controllerStates.keys.retainAll(controllers.map { it.unid }.toSet())
            for (c in controllers) {
                val state = ControllerState(
                    DbFacade.buildEvtDevRef(c), "${c.name} (${c.unid}): ", DbFacade.buildEvtAccountRef(c), c.account?.unid,
                    c.address, c.port, c.disableEncryption ?: false, c.username, c.password
                )
                if (controllerStates[c.unid]?.settings != state.settings) {
                    controllerStates[c.unid] = state
                }
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun sync(state: ControllerState, objType: SyncObjType) {
        val session = dbFacade.openSessionNoCache()
        try {
            session.beginTransaction()
            val destinationId = state.controllerRef.unid.toString()
            val syncState = DbFacade.getSyncState(session, SyncDestinationType.DEV, destinationId)
                ?: SyncState().also {
                    it.destinationType = SyncDestinationType.DEV
                    it.destinationId = destinationId
                    session.save(it)
                }
            val elements = session.createQuery(
                "from SyncStateElement e where e.syncState = :syncState and e.objType = :objType", SyncStateElement::class.java
            ).setParameter("syncState", syncState).setParameter("objType", objType).list().associateBy { it.objUnid }
            val creds = session.createQuery("from Cred c", Cred::class.java).list()
            val tasks = mutableListOf<Pair<ApiSyncTaskElement, Int>>()
            for (cred in creds) {
                val version = cred.version ?: 0
                val element = elements[cred.unid]
                if (element != null && version <= element.objVersion) {
                    continue
                }
                val e = element ?: SyncStateElement().also {
                    it.syncState = syncState
                    it.objType = objType
                    it.objUnid = cred.unid
                    it.objVersion = -1
                }
                tasks.add(ApiSyncTaskElement(objType, cred, cred.unid, e, SyncUpdateSpec(e.remoteTag)) to version)
            }
            val credUnids = creds.map { it.unid }.toSet()
            for (element in elements.values.filter { it.objUnid !in credUnids }) {
                tasks.add(ApiSyncTaskElement(objType, null, element.objUnid, element, SyncUpdateSpec(element.remoteTag)) to -1)
            }
            DbFacade.flushAndCommit(session)
            for (batch in tasks.chunked(apiBatchSize[objType] ?: DEFAULT_BATCH_SIZE)) {
                syncBatch(state, session, batch)
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun syncBatch(state: ControllerState, session: Session, batch: List<Pair<ApiSyncTaskElement, Int>>) {
        val done = mutableListOf<Pair<ApiSyncTaskElement, Int>>()
        for ((task, version) in batch) {
            try {
                if (task.obj != null) {
                    domain2ApiUpdate(state, task, session)
                } else {
                    domain2ApiDelete(state, task, session)
                }
                executeSyncTaskElement(state, task)
                done.add(task to version)
            } catch (e: Exception) {
                logger.warn("${state.logPrefix}sync of ${task.syncObjType} ${task.objUnid} failed: $e")
            }
        }
        session.beginTransaction()
        for ((task, version) in done) {
            val element = task.syncStateElement
            if (task.obj == null) {
                session.delete(element)
            } else {
                element.remoteTag = task.syncUpdateSpec?.remoteTag
                element.objVersion = version
                session.saveOrUpdate(element)
            }
        }
        DbFacade.flushAndCommit(session)
        postExecuteSyncTaskElements(state, done.map { it.first })
    }

    companion object {
        const val CYCLE_DELAY_MS = 1000L
        const val DEFAULT_POLL_INTERVAL_MS = 5000L
        const val MAINTAIN_CONNECT_INTERVAL_MS = 60_000L
        const val DEFAULT_BATCH_SIZE = 100
        const val STOP_JOIN_MS = 10_000
    }
}
