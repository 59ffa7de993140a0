/*
 * Serves AccessGrid webhook callbacks on an embedded Javalin server and records them as Z9 events.
 * A callback is authenticated by hashing its bearer token with computeKeyIdentifier and finding
 * the EncryptionKeyRef and ControllerConfig that AccessGridDriver stored when it created the
 * webhook; that controller supplies the event's device and account refs. The CloudEvent body goes
 * through Domain2AccessGrid, is saved unless it is a duplicate, and may change the Cred's claim
 * status. Activation events also rewind sync state and may write SEOS card data. run must come
 * first, because it sets up the fields that the handlers and healthCheck read.
 */
package z9.drivers.accessgrid

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.path
import io.javalin.apibuilder.ApiBuilder.post
import io.javalin.http.Context
import io.javalin.http.ExceptionHandler
import java.security.MessageDigest
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.hibernate.Criteria
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.config.AccessGridWebhookConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.accessgrid.api.CloudEvent
import z9.drivers.accessgrid.api.CloudEventType
import z9.drivers.diagnostics.HealthCheckHandler
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.CredClaimStatus
import z9.om.cred.CredTechnology
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.ControllerConfig
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.platform.DevPlatformMgr
import z9.platform.accessgrid.DevCreationTemplateData_ACCESSGRID.Companion.ACCESSGRID_DEFAULT_FACILITY_CODE
import z9.tools.Z9HealthCheck
import z9.util.KeystoreUtil
import z9.util.Logging
import z9.validation.HeadlessValidationMgr
import z9.webserver.HttpStatusCodeException
import z9.xml.CredRef
import z9.om.cred.Cred

private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(
        AccessGridWebhookDriver::class.java,
        "z9.drivers.accessgrid",
        "AccessGridWebhookDriver"
    )

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AccessGridWebhookDriver : DriverBase(logger) {

    @Volatile
    private var stopping = false
    // Created in runLicensed and stopped by stop; null until run has been called.
    private var javalin: Javalin? = null
    // Created only after the server has started. healthCheck dereferences it with !!, so
    // healthCheck requires run to have completed.
    private var executor: RoundRobinScheduledExecutorService? = null

    // Unknown JSON properties are ignored, so new fields in AccessGrid events do not make parsing
    // fail.
    private val objectMapper = ObjectMapper()
        .registerKotlinModule()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    // Assigned in runLicensed; handleGetHealthCheck and healthCheck both depend on it.
    private lateinit var healthCheckHandler: HealthCheckHandler

    companion object {

        val PLATFORM: DevPlatform = DevPlatform.ACCESSGRID
        const val NAME = "AccessGrid Webhook Driver"

        const val KEY_IDENTIFIER_PREFIX = "ACCESSGRID_WH_"

        /**
         * Lowercase hex SHA-256 of the token's UTF-8 bytes, added after the prefix, which always
         * gives the prefix plus 64 hex characters. AccessGridDriver stores this value and
         * authenticateWebhook looks it up, so both must compute it this way.
         */
        fun computeKeyIdentifier(bearerToken: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(bearerToken.toByteArray())
            // %02x on a signed byte still yields two digits; for example, byte -1 gives ff.
            val hexHash = hashBytes.joinToString("") { "%02x".format(it) }
            return "$KEY_IDENTIFIER_PREFIX$hexHash"
        }
        
    }

    fun run(
        daemonGlobals: Z9DaemonGlobals,
        threadGroup: ThreadGroup) {

        // runLicensed is reached only after this check returns.
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        runLicensed(daemonGlobals, threadGroup)
    }

    /** The body of run behind its licence check; nothing but run (and tests) calls it. */
    internal fun runLicensed(
        daemonGlobals: Z9DaemonGlobals,
        threadGroup: ThreadGroup) {

        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)

        // daemonGlobals and dbFacade are base-class fields that the request handlers use, so they
        // are set before the server starts taking requests.
        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)

        healthCheckHandler = daemonGlobals.healthCheckHandler

        // A missing webhook config is replaced by a default AccessGridWebhookConfig, and its
        // webServerConfig is used from there.
        val accessGridWebhookConfig = daemonGlobals.daemonConfig.accessGridWebhookConfig ?: AccessGridWebhookConfig()

        val webServerConfig = accessGridWebhookConfig.webServerConfig
        // listenPort 0 selects 7210. healthCheck repeats this rule and must stay in step with it.
        val port = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7210
        val protocol = if (webServerConfig.isUseHttps) "https" else "http"

        val https = webServerConfig.isUseHttps 
        if (https) {
            // HTTPS needs both a keystore config and a keystore path. generateKeystoreIfMissing
            // runs before Jetty is pointed at that path.
            val keystoreConfig = webServerConfig.keystoreConfig ?: throw Exception("useHttps=true, but no keystoreConfig")
            val keystore = keystoreConfig.keystore ?: throw Exception("useHttps=true, but no keystore")
            KeystoreUtil.generateKeystoreIfMissing(keystoreConfig)
            val sslContextFactory = SslContextFactory.Server().apply {
                keyStorePath = keystore
                keyStorePassword = keystoreConfig.keystorePassword
            }
            // Configure secure HTTP connector
            val httpConfig = HttpConfiguration().apply {
                secureScheme = "https"
                securePort = port
                val customizer = SecureRequestCustomizer()
                customizer.isSniHostCheck = false
                addCustomizer(customizer)
            }

            // HTTPS branch: adds a Jetty connector that wraps HTTP/1.1 in SSL on the configured
            // port. Routes, the 404 handler and the exception handler behaviour match the plain
            // HTTP branch below.
            javalin = Javalin.create({ config ->
                config.startup.showJavalinBanner = false
                config.jetty.port = port
                config.jetty.addConnector { server, _ ->
                    ServerConnector(
                        server,
                        SslConnectionFactory(sslContextFactory, "http/1.1"),
                        HttpConnectionFactory(httpConfig)
                    ).apply {
                        this.port = port
                    }
                }
                // The callback is served at POST /accessgrid/callback, the path that
                // registerWebhook appends to the callback URL, and the health check at GET
                // /accessgrid/health-check.
                config.routes.apiBuilder {

                    path("accessgrid") {
                        path("callback") {
                            post { ctx ->
                                handlePostCallback(ctx)
                            }
                        }
                        path("health-check") {
                            get { ctx ->
                                handleGetHealthCheck(ctx)
                            }
                        }
                    }

                }
                // An HttpStatusCodeException keeps its own status code; any other exception
                // becomes a 500 with a generic message.
                config.routes.exception(HttpStatusCodeException::class.java, HttpsStatusCodeExceptionHandler)
                config.routes.exception(Exception::class.java, HttpsUnhandledExceptionHandler)
                // Unknown paths log the method, the path and the first 500 characters of the body
                // before answering 404.
                config.routes.error(404) { ctx ->
                    logger.warn("Unhandled request (404): ${ctx.method()} ${ctx.path()} - body=${ctx.body().take(500)}")
                    ctx.status(404).result("Not found")
                }
            })
        } else {
            javalin = Javalin.create({ config ->
                config.startup.showJavalinBanner = false
                config.routes.apiBuilder {

                    path("accessgrid") {
                        path("callback") {
                            post { ctx ->
                                handlePostCallback(ctx)
                            }
                        }
                        path("health-check") {
                            get { ctx ->
                                handleGetHealthCheck(ctx)
                            }
                        }
                    }

                }
                config.routes.exception(HttpStatusCodeException::class.java, HttpStatusCodeExceptionHandler)
                config.routes.exception(Exception::class.java, HttpUnhandledExceptionHandler)
                config.routes.error(404) { ctx ->
                    logger.warn("Unhandled request (404): ${ctx.method()} ${ctx.path()} - body=${ctx.body().take(500)}")
                    ctx.status(404).result("Not found")
                }
            })
        }

        logger.info("Starting Javalin web server, using $protocol, listening on port $port")
        javalin!!.start(port)

        // The executor is created after the server has started; its thread count defaults to 1.
        val numExecutorThreads = accessGridWebhookConfig.numExecutorThreads ?: 1

        if (numExecutorThreads > 1 && logger.isDebugEnabled) {
            logger.debug("numExecutorThreads: $numExecutorThreads")
        }

        executor = RoundRobinScheduledExecutorService(
            threadGroup,
            "<$NAME>",
            numExecutorThreads
        )

    }

    // Stops accepting callbacks before the executor threads are shut down.
    fun stop() {
        stopping = true
        javalin?.stop()
        executor?.shutdownNow()
    }

    fun join(millis: Int) {
        executor?.join(millis)
    }

    override fun getThreads(): List<Thread>? {
        return executor?.allThreads
    }

    // Replies with the status code chosen by the shared health check handler and no body.
    private fun handleGetHealthCheck(ctx: Context) {
        val returnCode = healthCheckHandler.handleGetHealthCheck(logger)
        ctx.status(returnCode)
    }

    // The scheme is matched case-insensitively; for example, "bearer abc " yields abc. A header
    // that holds only the scheme and spaces gives null, as does a missing header or another
    // scheme.
    private fun extractBearerToken(ctx: Context): String? {
        val authHeader = ctx.header("Authorization") ?: return null
        if (!authHeader.startsWith("Bearer ", ignoreCase = true)) {
            return null
        }
        return authHeader.substring(7).trim().takeIf { it.isNotEmpty() }
    }

    // uniqueResult throws when more than one ref has the same identifier. handlePostCallback
    // catches that and answers 400.
    private fun findEncryptionKeyRefByKeyIdentifier(session: Session, keyIdentifier: String): EncryptionKeyRef? {
        val cr: Criteria = session.createCriteria(EncryptionKeyRef::class.java)
        cr.add(Restrictions.eq("keyIdentifier", keyIdentifier))
        return cr.uniqueResult() as EncryptionKeyRef?
    }

    // If several configs share the ref, the first one in query order is used.
    private fun findControllerByEncryptionKeyRef(session: Session, keyRef: EncryptionKeyRef): Controller? {
        @Suppress("UNCHECKED_CAST")
        val configs = session.createQuery(
            "from ControllerConfig cc where cc.encryptionKeyRef = :keyRef"
        ).setParameter("keyRef", keyRef).list() as List<ControllerConfig>
        if (configs.isEmpty()) return null
        return configs[0].controller
    }

    // Three lookups must all succeed: the token from the header, its EncryptionKeyRef by hashed
    // identifier, and the ControllerConfig pointing at that ref. Any miss returns null, which the
    // caller turns into 401.
    private fun authenticateWebhook(ctx: Context, session: Session): Controller? {
        val bearerToken = extractBearerToken(ctx)
        if (bearerToken == null) {
            logger.warn("authenticateWebhook: missing or invalid Authorization header")
            return null
        }

        val keyIdentifier = computeKeyIdentifier(bearerToken)
        if (logger.isDebugEnabled) {
            logger.debug("authenticateWebhook: keyIdentifier=$keyIdentifier")
        }

        val keyRef = findEncryptionKeyRefByKeyIdentifier(session, keyIdentifier)
        if (keyRef == null) {
            logger.warn("authenticateWebhook: no EncryptionKeyRef found for keyIdentifier=$keyIdentifier")
            return null
        }

        val controller = findControllerByEncryptionKeyRef(session, keyRef)
        if (controller == null) {
            logger.warn("authenticateWebhook: no Controller found with encryptionKeyRef.unid=${keyRef.unid}")
            return null
        }

        if (logger.isDebugEnabled) {
            logger.debug("authenticateWebhook: authenticated controller=${controller.name} (unid=${controller.unid})")
        }
        return controller
    }

    // Processes one callback in a single session: authenticate, parse, save the Evt, then handle
    // activation events. An authentication failure answers 401 and any later exception 400. A body
    // that is processed without error answers 200, even when no Evt was saved.
    private fun handlePostCallback(ctx: Context) {

        val body = ctx.body()

        if (logger.isDebugEnabled) {
            logger.debug("handlePostCallback: $body")
        }
        // The Authorization header carries the bearer token, so it is left out of the log
        logger.info("handlePostCallback: headers=${ctx.headerMap().filterKeys { !it.equals("Authorization", ignoreCase = true) }}")

        HeadlessValidationMgr.setHeadless(true)
        // The session is closed in finally on every path, including the 401 return.
        val session = dbFacade.openSession()
        try {

            // Bearer token authentication
            val controller = authenticateWebhook(ctx, session)
            // Authentication runs before the body is parsed, so an unauthenticated request gets
            // 401 even when its JSON is invalid.
            if (controller == null) {
                ctx.status(401).result("Unauthorized")
                return
            }

            // Toplevel wrapper Object
            val cloudEvent = objectMapper.readValue(body, CloudEvent::class.java)

            // Extract event type, id and access pass id
            val eventType = cloudEvent.type ?: "unknown"
            val eventId = cloudEvent.id ?: "unknown"
            // The pass id comes from data.id first, then data.accessPassId. When neither is
            // present it is null, which disables the activation handling below.
            val accessPassId = cloudEvent.data?.id ?: cloudEvent.data?.accessPassId

            logger.info(
                "handlePostCallback: type=$eventType, id=$eventId, accessPassId=$accessPassId, " +
                "metadata=${cloudEvent.data?.metadata}"
            )

            // Log unrecognized event types at WARN, full body at DEBUG
            if (!CloudEventType.isKnown(eventType)) {
                // Unknown types with a type string are still converted and saved, as EXTERNAL
                // events.
                logger.warn("handlePostCallback: unrecognized event type: $eventType (full body logged at DEBUG)")
                if (logger.isDebugEnabled) {
                    logger.debug("handlePostCallback: unrecognized event body: $body")
                }
            }

            // Handle ag.account_balance.low events with warning level logging
            if (eventType == "ag.account_balance.low") {
                // The balance warning is only logged. The Evt conversion below still stores this
                // type as an EXTERNAL event.
                val accountId = cloudEvent.data?.accountId
                val currentBalance = cloudEvent.data?.currentBalance
                val threshold = cloudEvent.data?.threshold
                logger.warn(
                    "Account balance low: accountId=$accountId, currentBalance=$currentBalance, " +
                    "threshold=$threshold"
                )
            }

            // Translate event to Evt and save it (unless duplicate)
            val domain2api = Domain2AccessGrid("handlePostCallback: ")
            // Controller and account refs come from the authenticated controller, so the token
            // decides which controller the event is attributed to.
            val controllerRef = DbFacade.buildEvtDevRef(controller)
            val accountRef = DbFacade.buildEvtAccountRef(controller)
            val result = domain2api.toEvtBuilder(
                event = cloudEvent,
                session = session,
                controllerRef = controllerRef,
                accountRef = accountRef,
            )
            // A null builder, which happens when the event has no type, skips saving but still
            // continues to the activation check and the 200 response.
            if (result != null) {
                // A duplicate is not saved, does not change the claim status, and causes no
                // commit.
                val duplicateEvt = DbFacade.findDuplicateEvt(session, result.evt)
                if (duplicateEvt != null) {
                    if (logger.isTraceEnabled) {
                        logger.trace("handlePostCallback: duplicate Evt (skipping): ${Logging.evtToString(result.evt)}")
                        logger.trace("handlePostCallback: duplicate of existing Evt: ${Logging.evtToString(duplicateEvt)}")
                    }
                } else {
                    if (logger.isDebugEnabled) {
                        logger.debug("handlePostCallback: saving Evt: ${Logging.evtToString(result.evt)}")
                    }
                    dbFacade.saveEvt("handlePostCallback: ", session, result)

                    // Update Cred.claimStatus based on evtCode
                    updateCredClaimStatusFromEvt(session, result.evt, "handlePostCallback")

                    // The Evt and the claim status change are committed together.
                    DbFacade.flushAndCommit(session)
                }
            }

            // Handle rewind for ag.access_pass.activated events
            if (eventType == "ag.access_pass.activated" && accessPassId != null) {
                // Activation handling runs whether or not the Evt was a duplicate. The rewind and
                // the card number update work on the same session, and each starts a transaction
                // if none is active.
                val z9CredUnid = cloudEvent.data?.metadata?.get("z9_cred_unid") as? String
                triggerSyncRewindForActivatedPass(session, controller, accessPassId, z9CredUnid)
                updateSeosCredentialCardNumber(session, cloudEvent, accessPassId, z9CredUnid)
            }

            // Success - return 200 OK
            ctx.status(200)

        } catch (e: Exception) {
            // The body and the exception are both logged. Any failure after authentication,
            // including database errors, is answered with 400.
            logger.error("handlePostCallback: offending JSON: $body")
            logger.error("handlePostCallback: failed to parse and process event: $e", e)
            ctx.status(400).result("Invalid event payload")
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /**
     * Triggers a sync rewind when an ag.access_pass.activated event is received.
     *
     * Finds the Cred by z9_cred_unid metadata or by accessPassId, then updates the
     * corresponding SyncStateElement to force a re-sync.
     */
    private fun triggerSyncRewindForActivatedPass(
        session: Session,
        controller: Controller,
        accessPassId: String,
        z9CredUnid: String?,
    ) {
        // Cred lookup order: the z9_cred_unid from metadata when it parses as an integer and
        // exists, else the Cred whose registrationCode equals the pass id.
        val domain2api = Domain2AccessGrid("triggerSyncRewindForActivatedPass: ")
        
        // First try to find the Cred by z9_cred_unid if available, fallback to accessPassId
        var cred: Cred? = null
        if (z9CredUnid != null) {
            cred = domain2api.findCredByUnid(session, z9CredUnid)
            if (cred != null) {
                logger.info("triggerSyncRewindForActivatedPass: found credential by z9_cred_unid=$z9CredUnid")
            }
        }
        if (cred == null) {
            cred = domain2api.findCredByAccessPassId(session, accessPassId)
        }

        if (cred == null) {
            logger.info(
                "triggerSyncRewindForActivatedPass: no credential found for accessPassId=$accessPassId, " +
                "z9CredUnid=$z9CredUnid"
            )
            return
        }

        logger.info(
            "triggerSyncRewindForActivatedPass: pass activated for credential unid=${cred.unid}, " +
            "checking for sync state rewind"
        )

        // Ensure we're in a transaction
        if (!session.transaction.isActive) {
            session.beginTransaction()
        }

        // The controller's SyncState for the DEV destination is keyed by the controller unid as a
        // string.
        val syncState = DbFacade.getSyncState(session, SyncDestinationType.DEV, controller.unid.toString())
        if (syncState == null) {
            logger.info("triggerSyncRewindForActivatedPass: no SyncState found for controller unid=${controller.unid}")
            return
        }

        @Suppress("UNCHECKED_CAST")
        val syncStateElements = session.createQuery(
            "from SyncStateElement e where e.syncState = :syncState and e.objType = :objType and e.objUnid = :objUnid"
        )
            .setParameter("syncState", syncState)
            .setParameter("objType", SyncObjType.CRED)
            .setParameter("objUnid", cred.unid)
            .list() as List<SyncStateElement>

        if (syncStateElements.isEmpty()) {
            logger.info(
                "triggerSyncRewindForActivatedPass: no SyncStateElement found for credential unid=${cred.unid}, " +
                "controller unid=${controller.unid}"
            )
            return
        }

        var updated = false
        for (element in syncStateElements) {
            // For example, objVersion 4 with Cred version 5 sets objVersion to -1, below any Cred
            // version; objVersion 5 with Cred version 5 is left alone. A null Cred version counts
            // as 0.
            val syncVersion = element.objVersion
            val credVersion = cred.version ?: 0
            if (credVersion > syncVersion) {
                logger.info(
                    "triggerSyncRewindForActivatedPass: rewinding SyncStateElement for cred ${cred.unid}, " +
                    "setting objVersion from $syncVersion to -1 (cred version is $credVersion)"
                )
                element.objVersion = -1
                session.update(element)
                updated = true
            } else {
                logger.info(
                    "triggerSyncRewindForActivatedPass: SyncStateElement for cred ${cred.unid} is up to date " +
                    "(syncVersion=$syncVersion, credVersion=$credVersion)"
                )
            }
        }

        // Commits only when some element changed; otherwise the transaction opened above stays
        // open on the shared session.
        if (updated) {
            DbFacade.flushAndCommit(session)
        }
    }

    /**
     * Updates a SEOS credential's cardNumber from card_number in the activation event data.
     * Note: For HID credentials, card_number is not returned initially (it's captured at issuance).
     * This method only updates when card_number is present in the activation event.
     */
    private fun updateSeosCredentialCardNumber(
        session: Session,
        cloudEvent: CloudEvent,
        accessPassId: String,
        z9CredUnid: String?,
    ) {
        // Extract card_number from event data
        // First check data.cardNumber, then data.details.cardNumber
        val cardNumber = cloudEvent.data?.cardNumber
            ?: cloudEvent.data?.details?.cardNumber

        // For card number and site code, the top-level data fields win over the nested details.
        // For protocol below, details wins over the top level.
        val siteCode = cloudEvent.data?.siteCode
            ?: cloudEvent.data?.details?.siteCode

        if (cardNumber == null) {
            if (logger.isDebugEnabled) {
                logger.debug(
                    "updateSeosCredentialCardNumber: no card_number in activation event for accessPassId=$accessPassId " +
                    "(expected for HID - card_number captured at issuance)"
                )
            }
            return
        }

        // Check protocol from details if available
        val protocol = cloudEvent.data?.details?.protocol
            ?: cloudEvent.data?.protocol
        // The protocol must be exactly the lowercase string seos; a missing protocol also skips
        // the update.
        if (protocol != "seos") {
            logger.info(
                "updateSeosCredentialCardNumber: protocol is '$protocol', not SEOS - skipping card number update"
            )
            return
        }

        // Errors here are logged and rolled back without being rethrown, so the callback still
        // answers 200.
        try {
            // Ensure we're in a transaction
            if (!session.transaction.isActive) {
                session.beginTransaction()
            }

            val domain2api = Domain2AccessGrid("updateSeosCredentialCardNumber: ")
            
            // First try to find the Cred by z9_cred_unid if available, fallback to accessPassId
            var cred: Cred? = null
            if (z9CredUnid != null) {
                cred = domain2api.findCredByUnid(session, z9CredUnid)
                if (cred != null) {
                    logger.info("updateSeosCredentialCardNumber: found credential by z9_cred_unid=$z9CredUnid")
                }
            }
            if (cred == null) {
                cred = domain2api.findCredByAccessPassId(session, accessPassId)
            }
            if (cred == null) {
                logger.info(
                    "updateSeosCredentialCardNumber: no credential found for accessPassId=$accessPassId, " +
                    "z9CredUnid=$z9CredUnid"
                )
                return
            }

            // Check if this is an ACCESSGRID credential
            val credTemplate = cred.credTemplate
            if (credTemplate == null) {
                logger.info("updateSeosCredentialCardNumber: ${CredRef(cred)} has no credTemplate")
                return
            }

            val cardPinTemplate = credTemplate.cardPinTemplate
            val credTech = cardPinTemplate?.credTechnology
            // Only Creds whose template technology is ACCESSGRID are changed; other Creds are
            // found but left alone.
            if (credTech != CredTechnology.ACCESSGRID) {
                logger.info(
                    "updateSeosCredentialCardNumber: ${CredRef(cred)} is not ACCESSGRID technology, skipping"
                )
                return
            }

            logger.info(
                "updateSeosCredentialCardNumber: SEOS credential ${CredRef(cred)} - " +
                "card_number=$cardNumber, site_code=$siteCode"
            )

            // Compute the credNum from the AccessGrid card number and site code (defaults to "2")
            val rawFormat = false
            // With useRawFormat false, credNum is the numeric card_number; for example,
            // card_number 4021 gives 4021. A missing site code falls back to the default facility
            // code, which also becomes facilityCode when parsed as an integer.
            val siteCodeToUse = siteCode ?: ACCESSGRID_DEFAULT_FACILITY_CODE.toString()
            val newCardNumber = Domain2AccessGrid.computeCredNumFromAccessGrid(cardNumber, siteCodeToUse, rawFormat)

            // Update the cardPin's cardNumber
            val cardPin = cred.cardPin
            if (cardPin == null) {
                logger.warn("updateSeosCredentialCardNumber: ${CredRef(cred)} has no cardPin")
                return
            }

            val existingCardNumber = cardPin.credNum
            // credNum is overwritten even when unchanged, and the Cred is updated and committed in
            // either case.
            cardPin.credNum = newCardNumber

            // Also update facilityCode from the site code
            val oldFacilityCode = cardPin.facilityCode
            val newFacilityCode = siteCodeToUse.toIntOrNull()
            val facilityCodeUpdated = if (cardPin.facilityCode != newFacilityCode) {
                cardPin.facilityCode = newFacilityCode
                true
            } else {
                false
            }

            if (facilityCodeUpdated) {
                logger.info(
                    "updateSeosCredentialCardNumber: ${CredRef(cred)} - updating facilityCode from $oldFacilityCode to $newFacilityCode"
                )
            }

            // Save the updated credential
            session.update(cred)
            DbFacade.flushAndCommit(session)

            logger.info(
                "updateSeosCredentialCardNumber: updated ${CredRef(cred)} credNum from $existingCardNumber to $newCardNumber " +
                "(card_number=$cardNumber, site_code=$siteCodeToUse, useRawFormat=$rawFormat)"
            )
        } catch (e: Exception) {
            logger.error(
                "updateSeosCredentialCardNumber: failed to update credential for accessPassId=$accessPassId: $e", e
            )
            // Rollback transaction on error
            if (session.transaction.isActive) {
                session.transaction.rollback()
            }
        }
    }

    // Uses the same mapping as the driver's version: the sub code for external claim-status
    // events, otherwise DbFacade's EvtCode mapping. A null status returns at once, and committing
    // is left to handlePostCallback.
    private fun updateCredClaimStatusFromEvt(session: Session, evt: Evt, logPrefix: String) {
        val status = if (evt.evtCode == EvtCode.CRED_CLAIM_STATUS_EXTERNAL) {
            credClaimStatusFromExternalEvent(evt)
        } else {
            DbFacade.evtCodeToCredClaimStatus(evt.evtCode)
        } ?: return

        val credUnid = evt.evtCredRef?.unid
        if (credUnid == null) {
            if (logger.isDebugEnabled) {
                logger.debug("$logPrefix: evtCode=${evt.evtCode} has no EvtCredRef; skipping claimStatus update")
            }
            return
        }

        val cred = session.get(Cred::class.java, credUnid)
        if (cred == null) {
            logger.warn("$logPrefix: unable to find Cred unid=$credUnid to update claimStatus=$status")
            return
        }

        val cardPin = cred.cardPin
        if (cardPin == null) {
            logger.warn("$logPrefix: ${CredRef(cred)} has no cardPin; skipping claimStatus update")
            return
        }

        if (cardPin.claimStatus != status) {
            logger.info("$logPrefix: updating ${CredRef(cred)} claimStatus from ${cardPin.claimStatus} to $status")
            cardPin.claimStatus = status
            session.update(cred)
        } else {
            if (logger.isDebugEnabled) {
                logger.debug("$logPrefix: ${CredRef(cred)} already has claimStatus=$status")
            }
        }
    }

    private fun credClaimStatusFromExternalEvent(evt: Evt): CredClaimStatus? {
        val subCode = evt.externalSubCodeId ?: return null
        return when (subCode) {
            else -> null
        }
    }

    // Checks the base driver and the executor. Then, unless a health-check request is already
    // being handled, it calls this server's own health-check route on localhost, rebuilding the
    // port and protocol with the same rules as runLicensed.
    override fun healthCheck() {
        super.healthCheck()
        healthCheck(executor!!)

        if (!healthCheckHandler.handlingGetHealthCheck()) {
            val accessGridWebhookConfig = daemonGlobals.daemonConfig.accessGridWebhookConfig ?: AccessGridWebhookConfig()
            val webServerConfig = accessGridWebhookConfig.webServerConfig
            val port = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7210
            val protocol = if (webServerConfig.isUseHttps) "https" else "http"
            Z9HealthCheck.healthCheck("$protocol://localhost:$port/accessgrid/health-check")
        }
    }

}

/**
 * The HTTP and HTTPS handler pairs behave the same way. Status-code exceptions are logged at info
 * and answered with their own status; anything else is logged at error and answered with 500.
 */
internal object HttpStatusCodeExceptionHandler : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(e: HttpStatusCodeException, ctx: Context) {
        logger.info("${ctx.path()}: $e")
        ctx.status(e.statusCode)
    }
}

internal object HttpUnhandledExceptionHandler : ExceptionHandler<Exception> {
    override fun handle(e: Exception, ctx: Context) {
        logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
        ctx.status(500).result("An unexpected error occurred")
    }
}

internal object HttpsStatusCodeExceptionHandler : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(e: HttpStatusCodeException, ctx: Context) {
        logger.info("${ctx.path()}: $e")
        ctx.status(e.statusCode)
    }
}

internal object HttpsUnhandledExceptionHandler : ExceptionHandler<Exception> {
    override fun handle(e: Exception, ctx: Context) {
        logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
        ctx.status(500).result("An unexpected error occurred")
    }
}
