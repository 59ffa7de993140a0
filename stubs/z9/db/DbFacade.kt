// Stand-in for the host's DbFacade: sessions, saving events, and the lookups the drivers call.
package z9.db

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.om.cred.Cred
import z9.om.cred.CredClaimStatus
import z9.om.dev.Dev
import z9.om.dev.types.Controller
import z9.om.evt.Evt
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncState
import java.math.BigInteger

class DbFacade(private val logger: Logger, private val daemonGlobals: Z9DaemonGlobals) {

    fun openSession(): Session = daemonGlobals.sessionFactory.openSession()

    /** A session whose reads always go to the database (no second-level cache is set up here). */
    fun openSessionNoCache(): Session = daemonGlobals.sessionFactory.openSession()

    fun closeSession(session: Session) = closeSession(logger, session)

    /** Saves the built Evt, beginning a transaction when none is active; the caller commits. */
    fun saveEvt(logPrefix: String, session: Session, evtBuilder: EvtBuilder) {
        if (!session.transaction.isActive) {
            session.beginTransaction()
        }
        session.save(evtBuilder.evt)
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}saveEvt: unid=${evtBuilder.evt.unid}")
        }
    }

    companion object {
        @JvmStatic
        fun flushAndCommit(session: Session) {
            val tx = if (session.transaction.isActive) session.transaction else session.beginTransaction()
            session.flush()
            tx.commit()
        }

        /** Rolls back an active transaction, then closes the session. */
        @JvmStatic
        fun closeSession(logger: Logger, session: Session) {
            try {
                if (session.isOpen && session.transaction.isActive) {
                    session.transaction.rollback()
                }
            } catch (e: Exception) {
                logger.warn("closeSession: rollback failed: $e")
            } finally {
                if (session.isOpen) {
                    session.close()
                }
            }
        }

        @JvmStatic
        fun <T> findByExternalId(session: Session, clazz: Class<T>, externalId: String): T? {
            val list = session.createQuery("from ${clazz.name} o where o.externalId = :externalId", clazz)
                .setParameter("externalId", externalId)
                .list()
            return list.firstOrNull()
        }

        /** An Evt with the same externalId, evtCode and controller; none when the externalId is null. */
        @JvmStatic
        fun findDuplicateEvt(session: Session, evt: Evt): Evt? {
            val externalId = evt.externalId ?: return null
            val controllerUnid = evt.evtControllerRef?.unid
            val hql = "from Evt e where e.externalId = :externalId and e.evtCode = :evtCode and " +
                if (controllerUnid == null) "e.evtControllerRef.unid is null" else "e.evtControllerRef.unid = :controllerUnid"
            val query = session.createQuery(hql, Evt::class.java)
                .setParameter("externalId", externalId)
                .setParameter("evtCode", evt.evtCode)
            if (controllerUnid != null) {
                query.setParameter("controllerUnid", controllerUnid)
            }
            return query.list().firstOrNull { it !== evt }
        }

        @JvmStatic
        fun evtCodeToCredClaimStatus(evtCode: EvtCode?): CredClaimStatus? = when (evtCode) {
            EvtCode.CRED_CLAIM_STATUS_IN_PROGRESS -> CredClaimStatus.IN_PROGRESS
            EvtCode.CRED_CLAIM_STATUS_CLAIMED -> CredClaimStatus.CLAIMED
            EvtCode.CRED_CLAIM_STATUS_SUSPENDED -> CredClaimStatus.SUSPENDED
            EvtCode.CRED_CLAIM_STATUS_REMOVED -> CredClaimStatus.REMOVED
            EvtCode.CRED_CLAIM_STATUS_DELETED -> CredClaimStatus.DELETED
            EvtCode.CRED_CLAIM_STATUS_EXTERNAL -> CredClaimStatus.EXTERNAL
            else -> null
        }

        @JvmStatic
        fun getSyncState(session: Session, destinationType: SyncDestinationType, destinationId: String): SyncState? =
            session.createQuery(
                "from SyncState s where s.destinationType = :destinationType and s.destinationId = :destinationId",
                SyncState::class.java
            ).setParameter("destinationType", destinationType)
                .setParameter("destinationId", destinationId)
                .list().firstOrNull()

        @JvmStatic
        fun buildEvtDevRef(controller: Controller): EvtDevRef =
            EvtDevRef().also {
                it.unid = controller.unid
                it.uuid = controller.uuid
            }

        @JvmStatic
        fun buildEvtAccountRef(controller: Controller): EvtAccountRef? {
            val account = controller.account ?: return null
            return EvtAccountRef().also {
                it.unid = account.unid
                it.name = account.name
            }
        }

        @JvmStatic
        fun getFacilityCode(cred: Cred): Int? = cred.cardPin?.facilityCode

        @JvmStatic
        fun getIssueCode(cred: Cred): BigInteger? = cred.cardPin?.issueCode

        @JvmStatic
        fun getTimeZone(dev: Dev, defaultTimeZoneId: String): String = dev.timeZone ?: defaultTimeZoneId
    }
}
