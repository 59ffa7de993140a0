/*
 * Synchronizes Z9 credentials with AccessGrid mobile access passes through the REST API and brings
 * AccessGrid events back as Z9 events. doConnect builds an AccessGridApi and a Domain2AccessGrid
 * for each controller, imports pass template pairs as CredTemplates, and, when the webhook driver
 * is enabled, registers a webhook whose token hash is stored for AccessGridWebhookDriver. Each
 * sync batch runs domain2ApiUpdate or domain2ApiDelete to plan a request, then
 * executeSyncTaskElement to call the API, then postExecuteSyncTaskElements to copy issue results
 * onto Creds in a separate session. Without webhooks, pollEvts pages through each template's event
 * log, and both event paths update Cred claim status.
 */
package z9.drivers.accessgrid

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import org.hibernate.Session
import z9.config.AccessGridDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.drivers.accessgrid.api.AccessGridApi
import z9.drivers.accessgrid.api.AccessPassDto
import z9.drivers.accessgrid.api.AccessPassState
import z9.drivers.accessgrid.api.CardTemplateProtocol
import z9.drivers.accessgrid.api.CreateWebhookRequest
import z9.drivers.accessgrid.api.EventLogFilters
import z9.drivers.accessgrid.api.UpdateAccessPassRequest
import z9.drivers.accessgrid.api.WebhookDto
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredClaimStatus
import z9.om.cred.CredComponentPresence
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.platform.accessgrid.DevCreationTemplateData_ACCESSGRID
import z9.platform.accessgrid.DevCreationTemplateData_ACCESSGRID.Companion.ACCESSGRID_DEFAULT_FACILITY_CODE
import z9.util.NullSafe
import z9.util.SSLUtil
import z9.xml.CredRef

private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(
        AccessGridDriver::class.java,
        "z9.drivers.accessgrid",
        "AccessGridDriver"
    )


/**
 * Driver for AccessGrid mobile credential management.
 *
 * Uses the REST API for state synchronization, and webhooks or periodic event polling for events.
 */
@NoObfuscate(NoObfuscateReason.REFLECTION)
class AccessGridDriver : ApiSyncDriverBase<
    AccessGridApi,
    AccessGridApiCache,
    Domain2AccessGrid,
    UnusedApiSyncSelectiveDeleteIterator,
    AccessGridPollEvtsIterator,
    AccessGridControllerStateExtension
    >(
    platform = DevPlatform.ACCESSGRID,
    displayName = "AccessGrid Driver",
    requiredDevModSSR = DevMod.IO_CONTROLLER_ACCESSGRID_INTEGRATION,
    syncDomainObjects = arrayOf(SyncObjType.CRED),
    syncDomainObjectSubTypes = setOf(SyncObjSubType.CRED_DOOR),
    apiBatchSize = mapOf(SyncObjType.CRED to 100),
    pollIntervalMs = null,
    driverPollGarbageCollectIntervalMs = 5000,
    controllerPollGarbageCollectIntervalMs = 5000,
    logger = logger
) {
    companion object {
        /**
         * Webhooks created here are named this prefix, a dash and the controller id.
         * registerWebhook treats any existing webhook whose name starts with the prefix as its own
         * and may delete it.
         */
        const val WEBHOOK_NAME_PREFIX = "Z9/Flex"
        const val DELETE_STALE_WEBHOOKS = true
        const val SKIP_DELETE_ON_INACTIVE_PASSES = true
        const val FORCE_RECREATE_WEBHOOK = true
    }

    // Assigned at the start of run. doConnect reads it for the fallback API URL, account id,
    // secret key and classification, so it must be set before any controller connects.
    private lateinit var driverConfig: AccessGridDriverConfig

    // Periodic credential template polling (hardcoded 1 hour interval)
    private val templatePairPollIntervalMs: Long = 60 * 60 * 1000L // 1 hour
    // Keyed by controller unid, holds the wall-clock millis of the last syncCredTemplates attempt.
    // The time is recorded before the listing is tried, so a failed sync is also not retried until
    // an hour has passed. A missing key reads as 0 in periodicSync, which forces a sync.
    private val lastTemplatePairSyncTime = mutableMapOf<Int, Long>() // controllerRef.unid -> lastSyncTimeMs

    // Captures the driver config and logs which event path is active, then hands over to the base
    // class run. driverConfig is assigned first because later callbacks such as doConnect read it.
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        driverConfig = daemonGlobals.daemonConfig.accessGridDriverConfig

        // Check if webhooks are enabled (determines event retrieval method)
        val webhooksEnabled = isWebhooksEnabled(daemonGlobals)

        // Only logs here. pollEvts and doConnect re-check the webhook setting themselves on every
        // call.
        if (webhooksEnabled) {
            val webhookConfig = daemonGlobals.daemonConfig.accessGridWebhookConfig
            logger.info("AccessGridDriver: webhooks enabled (AccessGridWebhookDriver isRun=true, callbackUrl=${webhookConfig?.callbackUrl})")
        } else {
            logger.info("AccessGridDriver: webhooks disabled, using event polling")
        }

        super.run(daemonGlobals, threadGroup)
    }

    /**
     * Check if webhooks are enabled based on AccessGridWebhookDriver config.
     * Webhooks are used for event retrieval when AccessGridWebhookDriver.isRun=true.
     */
    private fun isWebhooksEnabled(daemonGlobals: Z9DaemonGlobals): Boolean {
        val webhookConfig = daemonGlobals.daemonConfig.accessGridWebhookConfig
        // A missing webhook config counts as disabled, so the driver falls back to event polling.
        return webhookConfig?.isRun ?: false
    }

    /** Convenience overload that uses the stored daemonGlobals reference. */
    private fun isWebhooksEnabled(): Boolean {
        // Reads the daemonGlobals property inherited from the base class. doConnect,
        // registerWebhook and pollEvts rely on this overload.
        return isWebhooksEnabled(daemonGlobals)
    }

    // Thread count for the base executor. It is taken from the driver config and defaults to 1
    // when the value is null.
    override val numExecutorThreads: Int get() = daemonGlobals.daemonConfig.accessGridDriverConfig.numExecutorThreads ?: 1

    // Shared CIO client with the engine's default certificate handling. It is used for every base
    // URL that does not start with a localhost scheme.
    private val client =
        HttpClient(CIO) {
            engine {
               endpoint {
               }
            }
        }

    private val clientTrustAllCerts =
        HttpClient(CIO) {
            engine {
                endpoint {
                }
                https {
                    trustManager = SSLUtil.createTrustAllCertsTrustManager()
                }
            }
        }

    // Installs a new, empty AccessGridApiCache on the controller state each time it is called,
    // dropping whatever the previous cache held.
    override fun doLoadCache(controllerState: ControllerState) {
        val cache = AccessGridApiCache()
        controllerState.cache = cache
        if (logger.isDebugEnabled) {
            logger.debug("${controllerState.logPrefix}doLoadCache")
        }
    }

    // Builds the base URL and credentials, proves them with one listAccessPasses call, and only
    // then publishes api and domain2api on the controller state. The URL joins the protocol (http
    // when encryption is disabled), the address and ":port"; a port that is null or 0 is omitted.
    // With no address at all, the driver config's apiUrl or the public AccessGrid host is used.
    override fun doConnect(controllerState: ControllerState) {
        // Get credentials: controllerState fields (from Controller) OR driverConfig (fallback)
        // If controllerAddress is blank/null, use driverConfig to determine REST API URL
        // controllerUsername -> accountId, controllerPassword -> secretKey
        val baseUrl = if (controllerState.controllerAddress.isNullOrBlank()) {
            driverConfig.apiUrl ?: "https://api.accessgrid.com"
        } else {
            val protocol = if (controllerState.controllerDisableEncryption) "http" else "https"
            val portStr = if (controllerState.controllerPort != null && controllerState.controllerPort != 0) ":${controllerState.controllerPort}" else ""
            "$protocol://${controllerState.controllerAddress}${portStr}"
        }
        // The controller username wins over the driver config, and only null falls through; an
        // empty string is still used. With neither present, the controller goes offline with
        // AUTHENTICATION as the reason.
        val accountId = if (controllerState.controllerUsername != null) {
            // Logging only on the first attempt keeps reconnect loops from repeating these info
            // lines.
            if (controllerState.connectionAttempts == 0) {
                logger.info("${controllerState.logPrefix}using accountId (username) from Controller")
            }
            controllerState.controllerUsername
        } else {
            if (controllerState.connectionAttempts == 0) {
                logger.info("${controllerState.logPrefix}using accountId from driverConfig")
            }
            driverConfig.accountId ?: throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, "No accountId")
        }
        // Same precedence as accountId: the controller password first, then
        // driverConfig.secretKey, else an AUTHENTICATION offline reason.
        val secretKey = if (controllerState.controllerPassword != null) {
            if (controllerState.connectionAttempts == 0) {
                logger.info("${controllerState.logPrefix}using secretKey (password) from Controller")
            }
            controllerState.controllerPassword
        } else {
            if (controllerState.connectionAttempts == 0) {
                logger.info("${controllerState.logPrefix}using secretKey from driverConfig")
            }
            driverConfig.secretKey ?: throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, "No secretKey")
        }

        if (controllerState.connectionAttempts == 0) {
            logger.info("${controllerState.logPrefix}Connecting to $baseUrl")
        }

        // Use trust-all client for localhost (self-signed certs in dev)
        val clientToUse = if (baseUrl.startsWith("https://localhost") || baseUrl.startsWith("http://localhost")) {
            clientTrustAllCerts
        } else {
            client
        }
        val api = AccessGridApi(
            client = clientToUse,
            baseUrl = baseUrl,
            accountId = accountId,
            secretKey = secretKey,
            logPrefix = controllerState.logPrefix,
        )
        // Test connection by listing passes (verifies credentials are valid)
        try {
            // Listing passes serves as the credential check. Any exception is rethrown after a
            // debug log, so the base class sees the connect as failed and api is not assigned.
            api.listAccessPasses()
        }
        catch (e: Exception) {
            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}listAccessPasses: $e")
            }
            throw e
        }

        if (controllerState.connectionAttempts == 0) {
            logger.info("${controllerState.logPrefix}Connected.")
        }

        // Assigned only after the test call succeeded. doMaintainConnect, periodicSync and
        // pollEvts return early while api is still null.
        controllerState.api = api

        // The classification defaults to Standard. Domain2AccessGrid sends it with every issue and
        // update request it builds.
        val classification = driverConfig.classification ?: "Standard"
        // A new Domain2AccessGrid starts with no SEOS templates registered. syncCredTemplates,
        // which runs next, registers them again, so this order must be kept.
        controllerState.domain2api = Domain2AccessGrid(controllerState.logPrefix, classification)

        // Sync credential templates from AccessGrid as CredTemplate entities
        syncCredTemplates(controllerState, api)

        // Register webhook for this controller (if webhooks enabled)
        if (isWebhooksEnabled()) {
            // Webhook setup errors are logged and swallowed, so the REST connection still counts
            // as connected.
            try {
                registerWebhook(controllerState, api)
            } catch (e: Exception) {
                logger.warn("${controllerState.logPrefix}registerWebhook: $e")
            }
        }
    }

    // Keep-alive check. A failing listAccessPasses propagates to the base class; without an api it
    // does nothing.
    override fun doMaintainConnect(controllerState: ControllerState) {
        val api: AccessGridApi = controllerState.api ?: return
        val logPrefix = controllerState.logPrefix
        val listResponse = api.listAccessPasses()
        logger.info("${logPrefix}doMaintainConnect: ok (total_count=${listResponse.total_count})")
    }

    /**
     * Sync credential templates from AccessGrid to CredTemplate entities.
     * Creates CredTemplate objects for each pass template pair found in AccessGrid.
     */
    private fun syncCredTemplates(controllerState: ControllerState, api: AccessGridApi) {
        val logPrefix = controllerState.logPrefix

        // Record sync time for periodic polling
        lastTemplatePairSyncTime[controllerState.controllerRef.unid] = System.currentTimeMillis()

        // Any failure from the API or the database is caught at the end and logged, so a template
        // problem never fails the connection.
        try {
            val response = api.listPassTemplatePairs()
            val pairs = response.pass_template_pairs
            // An empty or missing list returns before any database session is opened. Existing
            // CredTemplates are left as they are.
            if (pairs.isNullOrEmpty()) {
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}syncCredTemplates: No pass template pairs found")
                }
                return
            }

            logger.info("${logPrefix}syncCredTemplates: Found ${pairs.size} pass template pair(s)")

            // One no-cache session and one transaction cover all pairs. The commit happens only
            // after the last pair, and the session is closed in finally.
            val session = dbFacade.openSessionNoCache()
            try {
                session.beginTransaction()

                // Get the Account for the CredTemplate
                val account = controllerState.accountUnid?.let { session.get(Account::class.java, it) }
                logger.info("${logPrefix}syncCredTemplates: controllerState.accountUnid=${controllerState.accountUnid}, account=${account?.unid}")

                // Get or create BasicDataLayout for AccessGrid (using shared factory method)
                val dataLayout = DevCreationTemplateData_ACCESSGRID.getOrCreateAccessGridDataLayout(session, account)
                logger.info("${logPrefix}syncCredTemplates: dataLayout=${dataLayout.unid}, dataLayout.account=${dataLayout.account?.unid}")

                // For each pair: mark it as SEOS if its platform template reports that protocol,
                // then create or rename the CredTemplate whose externalId equals the pair id. New
                // templates get the shared AccessGrid data layout and the account found above,
                // which is null when the controller state has no accountUnid.
                for (pair in pairs) {
                    val templateId = pair.id

                    // Query template to check protocol and register SEOS templates (iOS preferred, Android fallback)
                    val platformTemplateId = pair.ios_template?.id ?: pair.android_template?.id
                    // The iOS template id is preferred and the Android id is used when iOS is
                    // absent. A pair with neither is never registered as SEOS, so
                    // Domain2AccessGrid sends card data when issuing for it.
                    if (platformTemplateId != null) {
                        // A failed template lookup only skips SEOS registration for this pair; its
                        // CredTemplate is still created or renamed below.
                        try {
                            val platformTemplate = api.getCardTemplate(platformTemplateId)
                            if (platformTemplate.protocol == CardTemplateProtocol.seos) {
                                // Registration uses the pair id, the same value stored as
                                // CredTemplate.externalId, which Domain2AccessGrid checks when it
                                // builds an issue request.
                                controllerState.domain2api?.registerSeosTemplate(templateId)
                            }
                        } catch (e: Exception) {
                            logger.warn("${logPrefix}syncCredTemplates: Failed to query template ${platformTemplateId}: $e")
                        }
                    }

                    // Check if CredTemplate already exists with this externalId
                    var credTemplate = DbFacade.findByExternalId<CredTemplate>(session, CredTemplate::class.java, templateId)
                    // The tag and externalId of a new template both derive from the pair id. For
                    // example, pair id tp1 gives tag ACCESSGRID_tp1, and when the pair has no name
                    // the template is named "AccessGrid tp1".
                    if (credTemplate == null) {
                        // Create new CredTemplate
                        credTemplate = CredTemplate()
                        credTemplate.externalId = templateId
                        credTemplate.tag = "ACCESSGRID_$templateId"
                        credTemplate.name = pair.name ?: "AccessGrid ${pair.id}"
                        credTemplate.account = account

                        // Create CardPinTemplate for AccessGrid
                        credTemplate.cardPinTemplate = CardPinTemplate().apply {
                            // The card number is required, while the card component and the PIN
                            // are optional. pollEvts selects templates by this technology value,
                            // so every template created here takes part in event polling.
                            credTechnology = CredTechnology.ACCESSGRID
                            credComponentPresence = CredComponentPresence.OPTIONAL
                            credNumPresence = CredComponentPresence.REQUIRED
                            pinPresence = CredComponentPresence.OPTIONAL
                            this.dataLayout = dataLayout
                        }

                        session.save(credTemplate)
                        logger.info("${logPrefix}syncCredTemplates: Created CredTemplate '${credTemplate.name}' with externalId=$templateId for account=${account?.unid}")

                    } else {
                        // Update existing CredTemplate if name changed
                        val newName = pair.name ?: "AccessGrid ${pair.id}"
                        // For an existing template only the name is reconciled. Its technology,
                        // tag and data layout keep the values set at creation.
                        if (credTemplate.name != newName) {
                            credTemplate.name = newName
                            session.update(credTemplate)
                            logger.info("${logPrefix}syncCredTemplates: Updated CredTemplate name to '$newName'")

                        } else {
                            if (logger.isDebugEnabled) {
                                logger.debug("${logPrefix}syncCredTemplates: CredTemplate '${credTemplate.name}' already exists")
                            }
                        }
                    }
                }

                DbFacade.flushAndCommit(session)
            } finally {
                dbFacade.closeSession(session)
            }
        } catch (e: Exception) {
            logger.warn("${logPrefix}syncCredTemplates: Failed to sync templates: $e")
            // Don't throw - templates sync shouldn't fail the connection
        }
    }

    /**
     * Register or update webhook for this controller's events
     *
     * This method:
     * 1. Queries existing webhooks
     * 2. Defines targetWebhook if webhookConfig has a usable callbackUrl
     * 3. Deletes any existing webhooks named Z9/Flex that don't match targetWebhook
     * 4. Creates targetWebhook
     *
     * FORCE_RECREATE_WEBHOOK: If true, always recreates targetWebhook even if it exists.
     */
    private fun registerWebhook(controllerState: ControllerState, api: AccessGridApi) {
        val logPrefix = controllerState.logPrefix
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}registerWebhook")
        }

        // Get webhookConfig for callback URL
        // Only register webhooks if webhookConfig exists, isRun=true, and callbackUrl is accessible from internet
        val webhookConfig = daemonGlobals.daemonConfig.accessGridWebhookConfig
        // Starts true and is cleared by the first failing check below. A false value makes
        // targetWebhook null, which later turns every prefixed webhook into a deletion candidate.
        var registerWebhook = true
        val callbackUrl = webhookConfig?.callbackUrl

        // Skip webhook registration if any of these conditions are not met:
        // 1. webhookConfig exists and isRun=true
        // 2. callbackUrl is not blank
        // 3. callbackUrl starts with https:// or http://
        if (webhookConfig == null || !webhookConfig.isRun) {
            logger.info("${logPrefix}registerWebhook: webhookConfig.isRun=false, not registering webhook")
            registerWebhook = false
        } else if (callbackUrl.isNullOrBlank()) {
            logger.info("${logPrefix}registerWebhook: callbackUrl is blank, not registering webhook")
            registerWebhook = false
        } else if (!callbackUrl.startsWith("http://") && !callbackUrl.startsWith("https://")) {
            logger.warn("${logPrefix}registerWebhook: callbackUrl does not start with http:// or https://, not registering webhook")
            registerWebhook = false
        }

        // Append /accessgrid/callback to callbackUrl if not already present
        val callbackUrlQualified: String? = callbackUrl?.let { url ->
            val baseUrl = url.trimEnd('/')
            // A URL ending in a slash has the slash trimmed before the check.
            // "/accessgrid/callback" is appended only when it is not already the ending, which
            // matches the POST route served by AccessGridWebhookDriver.
            if (baseUrl.endsWith("/accessgrid/callback")) baseUrl else "$baseUrl/accessgrid/callback"
        }

        // Use the controller's uuid in the webhook name for identifying our webhooks
        // Fall back to unid.toString() if uuid is null
        val controllerId = controllerState.controllerRef.uuid ?: controllerState.controllerRef.unid.toString()

        // Define targetWebhook - only if we should register and have a valid callback URL
        val targetWebhook = if (registerWebhook && callbackUrlQualified != null) {
            // The webhook uses bearer-token auth and subscribes to the fixed event list below. Its
            // name carries the controller uuid, or the unid when uuid is null, so each controller
            // has one name.
            CreateWebhookRequest(
                name = "$WEBHOOK_NAME_PREFIX - $controllerId",
                url = callbackUrlQualified,
                auth_method = "bearer_token",
                subscribed_events = listOf(
                    "ag.access_pass.failed",
                    "ag.access_pass.issued",
                    "ag.access_pass.viewed",
                    "ag.access_pass.updated",
                    "ag.access_pass.suspended",
                    "ag.access_pass.resumed",
                    "ag.access_pass.unlinked",
                    "ag.access_pass.activated",
                    "ag.access_pass.deleted",
                    "ag.access_pass.expired",
                    "ag.card_template.created",
                    "ag.card_template.updated",
                    "ag.card_template.requested_publishing",
                    "ag.card_template.published",
                    "ag.card_template.deleted",
                    "ag.hid_org.created",
                    "ag.hid_org.activated",
                    "ag.webhook.cert_expiring",
                    "ag.landing_page.created",
                    "ag.landing_page.updated",
                    "ag.landing_page.attached_to_template",
                    "ag.credential_profile.created",
                    "ag.credential_profile.attached_to_template",
                    "ag.account_balance.low"
                )
            )
        } else {
            null
        }

        // Query existing webhooks
        val existingWebhooks: List<WebhookDto> = try {
            // If listing fails, registration stops here, before any delete or create, and the
            // remote webhooks stay as they are.
            api.listWebhooks().webhooks ?: emptyList()
        } catch (e: Exception) {
            logger.warn("${logPrefix}registerWebhook: failed to list webhooks: $e")
            return
        }
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}registerWebhook: existingWebhooks=${existingWebhooks.size}")
        }

        // Check if existing webhook matches target (by URL and events)
        val existingMatch = existingWebhooks.find { existing ->
            existing.url == targetWebhook?.url &&
                    existing.subscribed_events?.toSet() == targetWebhook?.subscribed_events?.toSet()
        }

        // If target already exists, force recreate
        if (existingMatch != null) {
            // A webhook matching the target by URL and event set (order ignored) is deleted so
            // that a new one, with a new private_key, can be created below. The stored-token check
            // only feeds this log line.
            val bearerTokenExists = hasStoredBearerToken(controllerState)
            logger.info("${logPrefix}registerWebhook: existing webhook matches but forcing recreate (FORCE_RECREATE_WEBHOOK=$FORCE_RECREATE_WEBHOOK, hasValidKeyRef=$bearerTokenExists)")

            val webhookId = existingMatch.id
            // A matching webhook without an id cannot be deleted and stays in place; the create
            // below still runs.
            if (webhookId != null) {
                logger.info("${logPrefix}registerWebhook: deleting existing webhook $webhookId to recreate")
                try {
                    api.deleteWebhook(webhookId)
                } catch (e: Exception) {
                    logger.warn("${logPrefix}registerWebhook: failed to delete webhook $webhookId: $e")
                }
            }
        }

        // Collect existing webhooks named Z9/Flex that don't match target
        val idsToDelete = mutableListOf<String>()
        // Second pass over the list fetched earlier. Only webhooks whose name starts with the
        // prefix are considered. Those that differ from the target, or all of them when there is
        // no target, are queued for deletion. A matching webhook is skipped because the block
        // above already handled it.
        for (existing in existingWebhooks) {
            val isOurWebhook = existing.name?.startsWith(WEBHOOK_NAME_PREFIX) ?: false
            if (!isOurWebhook) {
                continue
            }

            if (targetWebhook == null) {
                // No target, delete all Z9/Flex webhooks
                logger.info("${logPrefix}registerWebhook: targetWebhook=null, will delete existingWebhook: $existing")
                existing.id?.let { idsToDelete.add(it) }
                continue
            }

            // Keep the webhook if it matches the current target
            if (existing.url == targetWebhook.url &&
                    existing.subscribed_events?.toSet() == targetWebhook.subscribed_events.toSet()) {
                continue
            }

            // The mismatch reason only feeds the log. Events are compared as sets, so a change in
            // order alone never causes a deletion.
            val urlMismatch = existing.url != targetWebhook.url
            val eventsMismatch = existing.subscribed_events?.toSet() != targetWebhook.subscribed_events.toSet()
            val mismatchReason = listOfNotNull(
                if (urlMismatch) "url: '${existing.url}' != '${targetWebhook.url}'" else null,
                if (eventsMismatch) "events differ" else null
            ).joinToString(", ")
            logger.info("${logPrefix}registerWebhook: existingWebhook '${existing.name}' does not match target (${mismatchReason}), will delete")

            existing.id?.let { idsToDelete.add(it) }
        }

        // Delete the collected webhooks
        for (webhookId in idsToDelete) {
            logger.info("${logPrefix}registerWebhook: deleting existingWebhook: $webhookId")
            // Each delete is independent; a failure is logged and the loop moves on to the next
            // id.
            try {
                api.deleteWebhook(webhookId)
            } catch (e: Exception) {
                logger.warn("${logPrefix}registerWebhook: failed to delete webhook $webhookId: $e")
            }
        }

        // Create targetWebhook
        if (targetWebhook != null) {
            logger.info("${logPrefix}registerWebhook: creating webhook: url=${targetWebhook.url}")
            try {
                // The response carries the webhook's private_key, which AccessGrid sends as the
                // bearer token on callbacks. storeBearerToken persists only its hash, which
                // authenticateWebhook later matches.
                val created = api.createWebhook(targetWebhook)
                logger.info("${logPrefix}registerWebhook: created webhook with id=${created.id}")

                // Store the bearer token (private_key) in EncryptionKeyRef for webhook authentication
                val bearerToken = created.private_key
                if (bearerToken != null) {
                    storeBearerToken(controllerState, bearerToken)
                } else {
                    logger.warn("${logPrefix}registerWebhook: no private_key in response, webhook callbacks will fail authentication")
                }

                // Query and log all webhooks after update
                val updatedWebhooks = api.listWebhooks().webhooks ?: emptyList()
                logger.info("${logPrefix}registerWebhook: updatedWebhooks=${updatedWebhooks.size}")
                for (wh in updatedWebhooks) {
                    logger.info("${logPrefix}registerWebhook:  webhook: $wh")
                }
            } catch (e: Exception) {
                // Any failure after the create request, including the follow-up listing, is
                // rethrown. doConnect catches it and logs a warning.
                logger.warn("${logPrefix}registerWebhook: failed to create webhook: $e")
                throw e
            }
        }
    }

    /**
     * Check if a valid bearer token exists for webhook authentication.
     * Checks the controller's EncryptionKeyRef.
     */
    private fun hasStoredBearerToken(controllerState: ControllerState): Boolean {
        val session = dbFacade.openSessionNoCache()
        try {
            // A missing controller, a missing controllerConfig, or a ref with a blank
            // keyIdentifier yields false rather than an error. No transaction is opened for this
            // read.
            val controller = session.get(Controller::class.java, controllerState.controllerRef.unid)
                ?: return false
            val controllerConfig = controller.controllerConfig ?: return false

            // Check EncryptionKeyRef - the current approach for storing bearer tokens
            val encryptionKeyRef = controllerConfig.encryptionKeyRef
            if (encryptionKeyRef != null && !encryptionKeyRef.keyIdentifier.isNullOrBlank()) {
                return true
            }

            return false
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /**
     * Store the bearer token from webhook creation in EncryptionKeyRef.
     * Called after createWebhook() returns a private_key that is used
     * to authenticate webhook callbacks from AccessGrid.
     */
    private fun storeBearerToken(controllerState: ControllerState, bearerToken: String) {
        val logPrefix = controllerState.logPrefix
        // Only the identifier computed by the webhook driver is stored, never the token itself.
        // authenticateWebhook recomputes the identifier from the incoming header, so both sides
        // must use computeKeyIdentifier.
        val keyIdentifier = AccessGridWebhookDriver.computeKeyIdentifier(bearerToken)

        logger.info("${logPrefix}storeBearerToken: storing bearer token with keyIdentifier=$keyIdentifier")

        val session = dbFacade.openSessionNoCache()
        try {
            session.beginTransaction()

            val controller = session.get(Controller::class.java, controllerState.controllerRef.unid)
            if (controller == null) {
                logger.warn("${logPrefix}storeBearerToken: controller not found with unid=${controllerState.controllerRef.unid}")
                // Early returns leave the transaction uncommitted; the finally block closes the
                // session without saving.
                return
            }

            val controllerConfig = controller.controllerConfig
            if (controllerConfig == null) {
                logger.warn("${logPrefix}storeBearerToken: controllerConfig is null")
                return
            }

            // Check if EncryptionKeyRef already exists with this keyIdentifier
            val existing = controllerConfig.encryptionKeyRef
            // The same identifier means the same token is already on file, so nothing is written.
            if (existing != null && existing.keyIdentifier == keyIdentifier) {
                logger.info("${logPrefix}storeBearerToken: EncryptionKeyRef already exists with matching keyIdentifier")
                return
            }

            // Create EncryptionKeyRef with the bearer token
            val encryptionKeyRef  = EncryptionKeyRef().apply {
                // The ref belongs to the controller's account. Any previous ref is replaced on the
                // config further down.
                algorithm = "OAUTH_TOKEN_ACCESS"
                // The size is the token length in characters times 8; for example, a 40-character
                // token gives 320.
                size = bearerToken.length * 8  // size in bits
                this.keyIdentifier = keyIdentifier
                account = controller.account
            }

            // The ref is saved before the config points at it, so the config update references a
            // row that already exists.
            session.save(encryptionKeyRef)
            controllerConfig.encryptionKeyRef = encryptionKeyRef
            session.update(controllerConfig)
            DbFacade.flushAndCommit(session)

            logger.info("${logPrefix}storeBearerToken: stored EncryptionKeyRef with unid=${encryptionKeyRef.unid}, keyIdentifier=$keyIdentifier")
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    // Planning step: turns a Cred into an AccessGridCredSyncRequest on taskElement.apiUpdate
    // without calling the API. A null remoteTag means the Cred has no pass yet and gets an issue
    // request; otherwise remoteTag is the id of the pass to update. A SkipDomainObjectException
    // from Domain2AccessGrid clears apiUpdate, so the execute step does nothing for this element.
    override fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session) {
        if (taskElement.syncObjType != SyncObjType.CRED) {
            logger.warn("${controllerState.logPrefix}domain2ApiUpdate: unsupported syncObjType: ${taskElement.syncObjType}")
            return
        }

        val cred = taskElement.obj as Cred
        // Requires doConnect to have set domain2api; a null value fails this cast.
        val domain2api = controllerState.domain2api as Domain2AccessGrid

        try {
            val remoteTag = taskElement.syncStateElement.remoteTag
            val isNew = remoteTag == null

            if (isNew) {
                // Issue new access pass
                val issueRequest = domain2api.toIssueAccessPassRequest(cred)
                taskElement.apiUpdate = AccessGridCredSyncRequest(
                    isNew = true,
                    issueRequest = issueRequest
                )
                if (logger.isDebugEnabled) {
                    logger.debug("${controllerState.logPrefix}domain2ApiUpdate: ${CredRef(cred)}: will issue new access pass")
                }
            } else {
                // Update existing access pass
                val updateRequest = domain2api.toUpdateAccessPassRequest(cred)
                taskElement.apiUpdate = AccessGridCredSyncRequest(
                    isNew = false,
                    updateRequest = updateRequest,
                    accessPassId = remoteTag
                )
                if (logger.isDebugEnabled) {
                    logger.debug("${controllerState.logPrefix}domain2ApiUpdate: ${CredRef(cred)}: will update access pass $remoteTag")
                }
            }
        } catch (e: SkipDomainObjectException) {
            logger.info("${controllerState.logPrefix}domain2ApiUpdate: ${CredRef(cred)}: $e")
            taskElement.apiUpdate = null
        }
    }

    // Only records which pass to delete; the API call happens in executeSyncTaskElement. A Cred
    // that never received a pass (null remoteTag) produces no delete request.
    override fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session) {
        if (taskElement.syncObjType != SyncObjType.CRED) {
            logger.warn("${controllerState.logPrefix}domain2ApiDelete: unsupported syncObjType: ${taskElement.syncObjType}")
            return
        }

        val remoteTag = taskElement.syncStateElement.remoteTag
        if (remoteTag == null) {
            logger.info("${controllerState.logPrefix}domain2ApiDelete: no remoteTag for CRED objUnid=${taskElement.objUnid}, nothing to delete")
            return
        }

        taskElement.apiDelete = AccessGridCredDeleteRequest(accessPassId = remoteTag)
        if (logger.isDebugEnabled) {
            logger.debug("${controllerState.logPrefix}domain2ApiDelete: will delete access pass $remoteTag")
        }
    }

    // Performs the API call planned earlier. An update request is handled and the method returns.
    // A delete request is checked only when apiUpdate is null or of another type. With neither, it
    // only logs at debug.
    override fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        if (taskElement.syncObjType != SyncObjType.CRED) {
            logger.warn("${controllerState.logPrefix}executeSyncTaskElement: unsupported syncObjType: ${taskElement.syncObjType}")
            return
        }

        val api = controllerState.api as AccessGridApi
        val apiUpdate = taskElement.apiUpdate
        if (apiUpdate != null && apiUpdate is AccessGridCredSyncRequest) {
            if (apiUpdate.isNew) {
                // Issue new access pass
                val issueRequest = apiUpdate.issueRequest!!
                logger.info("${controllerState.logPrefix}executeSyncTaskElement: issuing new access pass for objUnid=${taskElement.objUnid}")

                // The new pass id goes into syncUpdateSpec.remoteTag, so the next sync of this
                // Cred takes the update path. The id and install URL also go onto the request
                // object, where postExecuteSyncTaskElements writes them to the Cred in its own
                // session instead of touching the Cred here.
                val response = api.issueAccessPass(issueRequest)
                // Update syncStateElement.remoteTag with new access pass ID
                taskElement.syncUpdateSpec?.remoteTag = response.id
                // Store the unified pass ID (same as top-level id from DTO)
                val passId = response.id
                // Store unified pass ID and registration URL in AccessGridCredSyncRequest (avoids Hibernate session conflicts)
                apiUpdate.accessPassIdResponse = passId
                apiUpdate.installUrlResponse = response.install_url

                // For SEOS/HID passes with HID-assigned card numbers, extract card data from details
                if (issueRequest.card_number == null && issueRequest.card_bits == null) {
                    // Card data is read back only when the issue request carried neither
                    // card_number nor card_bits, as for SEOS templates. The first detail that has
                    // a card_number supplies both the number and the site code.
                    val detailWithCard = response.details?.firstOrNull { it.card_number != null }
                    if (detailWithCard != null) {
                        apiUpdate.cardNumberResponse = detailWithCard.card_number
                        apiUpdate.siteCodeResponse = detailWithCard.site_code
                        logger.info("${controllerState.logPrefix}executeSyncTaskElement: SEOS/HID pass issued with HID-assigned card_number=${detailWithCard.card_number}, site_code=${detailWithCard.site_code}")
                    }
                }

                logger.info("${controllerState.logPrefix}executeSyncTaskElement: issued access pass for objUnid=${taskElement.objUnid}, unifiedPassId=${passId}")

            } else {
                // Update existing access pass - check pass state first for lifecycle awareness
                val accessPassId = apiUpdate.accessPassId!!
                val updateRequest = apiUpdate.updateRequest!!

                // Query the pass state to handle unissued passes gracefully
                val accessPass = try {
                    api.getAccessPass(accessPassId)
                } catch (e: Exception) {
                    // Lookup failures are rethrown, so the base class sees this element as failed.
                    logger.warn("${controllerState.logPrefix}executeSyncTaskElement: failed to query pass ${accessPassId}: $e")
                    throw e
                }

                // Skip update for passes that haven't been installed yet
                if (accessPass.state != AccessPassState.active) {
                    // Any state other than active ends here without sending the update. remoteTag
                    // is still written back, so the Cred is not issued again as new.
                    logger.info("${controllerState.logPrefix}executeSyncTaskElement: skipping update for pass ${accessPassId} (state=${accessPass.state}, not active yet)")
                    // Still update remoteTag so we don't try to create a new pass next time
                    taskElement.syncUpdateSpec?.remoteTag = accessPassId
                    return
                }

                // Check if update is actually needed (detect no-op updates)
                if (isNoOpUpdate(accessPass, updateRequest)) {
                    // The comparison covers full_name, employee_id and expiration_date. When none
                    // of them differ, nothing is sent and remoteTag is only refreshed.
                    logger.info("${controllerState.logPrefix}executeSyncTaskElement: no changes needed for pass ${accessPassId}")
                    taskElement.syncUpdateSpec?.remoteTag = accessPassId
                    return
                }

                logger.info("${controllerState.logPrefix}executeSyncTaskElement: updating access pass ${accessPassId} for objUnid=${taskElement.objUnid}")
                api.updateAccessPass(accessPassId, updateRequest)
                taskElement.syncUpdateSpec?.remoteTag = accessPassId
                logger.info("${controllerState.logPrefix}executeSyncTaskElement: updated access pass $accessPassId")
            }
            // Returning here means an element carrying both an update and a delete request only
            // runs the update.
            return
        }

        val apiDelete = taskElement.apiDelete
        if (apiDelete != null && apiDelete is AccessGridCredDeleteRequest) {
            val accessPassId = apiDelete.accessPassId

            // Check pass state before deletion for lifecycle awareness
            val accessPass = try {
                // Any lookup error, not just not-found, is taken to mean the pass is already gone,
                // and the element completes without error.
                api.getAccessPass(accessPassId)
            } catch (e: Exception) {
                // Pass not found - already deleted
                logger.info("${controllerState.logPrefix}executeSyncTaskElement: pass ${accessPassId} not found or error querying, treating as already deleted: $e")
                return
            }

            // Skip deleting unissued passes - user never installed the credential
            if (accessPass.state != AccessPassState.active) {
                // Only active passes are deleted; passes in any other state are left in
                // AccessGrid.
                logger.info("${controllerState.logPrefix}executeSyncTaskElement: skipping delete for pass ${accessPassId} (state=${accessPass.state}, user never installed it)")
                return
            }

            logger.info("${controllerState.logPrefix}executeSyncTaskElement: deleting access pass ${accessPassId} for objUnid=${taskElement.objUnid}")
            api.deleteAccessPass(accessPassId)
            logger.info("${controllerState.logPrefix}executeSyncTaskElement: deleted access pass $accessPassId")
            return
        }

        if (logger.isDebugEnabled) {
            logger.debug("${controllerState.logPrefix}executeSyncTaskElement: no action for objUnid=${taskElement.objUnid}")
        }
    }

    /**
     * Detect if a card update operation is a no-op.
     * Returns true if all requested changes match current values.
     */
    private fun isNoOpUpdate(current: AccessPassDto, request: UpdateAccessPassRequest): Boolean {
        // Check if any requested changes differ from current
        if (request.full_name != null && request.full_name != current.full_name) {
            // Null in the request means the field is not being changed. For example,
            // employee_id=null against a stored value still counts as matching; only a non-null
            // value that differs returns false.
            return false  // fullName change detected
        }
        if (request.employee_id != null && request.employee_id != current.employee_id) {
            return false  // employeeId change detected
        }
        if (request.expiration_date != null && request.expiration_date != current.expiration_date) {
            return false  // expiration change detected
        }

        // All requested changes match current values, or no changes were requested
        return true
    }

    // Runs after a batch has executed and copies issue results onto Cred rows. registrationCode
    // gets the new pass id and registrationUrl the install URL; passes whose card data came back
    // also get credNum and facilityCode. Only isNew elements that actually received a pass id
    // qualify, so skipped, failed, update and delete elements are ignored. One fresh session
    // covers the batch and is committed only if some Cred changed.
    override fun postExecuteSyncTaskElements(controllerState: ControllerState, taskElements: List<ApiSyncTaskElement>) {
        // Batch pending Cred updates using a new session
        // This avoids Hibernate entity promotion/merge conflicts

        val pendingUpdates = taskElements.filter { taskElement ->
            val apiUpdate = taskElement.apiUpdate
            apiUpdate is AccessGridCredSyncRequest && apiUpdate.isNew && apiUpdate.accessPassIdResponse != null
        }

        if (pendingUpdates.isEmpty()) {
            return
        }

        // Open new session for batched Cred updates
        val session = dbFacade.openSessionNoCache()
        try {
            var anyUpdated = false
            session.beginTransaction()

            for (taskElement in pendingUpdates) {
                val apiUpdate = taskElement.apiUpdate as AccessGridCredSyncRequest
                // Non-null, guaranteed by the filter above.
                val accessPassId = apiUpdate.accessPassIdResponse!!

                // Fetch Cred by unid using the new session
                val cred = session.get(Cred::class.java, taskElement.objUnid)
                // A Cred deleted since the issue call, or one without a cardPin, is logged and
                // skipped; the pass issued for it remains in AccessGrid.
                if (cred == null) {
                    logger.warn("${controllerState.logPrefix}postExecuteSyncTaskElements: Cred not found with unid=${taskElement.objUnid}")
                    continue
                }

                // Update cardPin fields: registrationCode and registrationUrl
                val cardPin = cred.cardPin
                if (cardPin == null) {
                    logger.warn("${controllerState.logPrefix}postExecuteSyncTaskElements: ${CredRef(cred)} has no cardPin, not updating registrationCode")
                    continue
                }

                val currentRegistrationCode = cardPin.registrationCode
                val currentRegistrationUrl = cardPin.registrationUrl
                val newRegistrationUrl = apiUpdate.installUrlResponse

                // NullSafe.equals makes a null stored code unequal to a real pass id, while a null
                // install URL equals a null stored URL.
                val needsRegistrationCodeUpdate = !NullSafe.equals(currentRegistrationCode, accessPassId)
                val needsRegistrationUrlUpdate = !NullSafe.equals(currentRegistrationUrl, newRegistrationUrl)

                // For SEOS/HID passes with HID-assigned card numbers, update credNum and facilityCode
                // facilityCode is stored as site code: site_code parsed to int
                var needsCredNumUpdate = false
                var needsFacilityCodeUpdate = false
                val seosCardNumber = apiUpdate.cardNumberResponse
                // Present only when executeSyncTaskElement extracted card data from an issue that
                // carried none. A missing site code falls back to the default facility code.
                if (seosCardNumber != null) {
                    val siteCodeStr = apiUpdate.siteCodeResponse ?: ACCESSGRID_DEFAULT_FACILITY_CODE.toString()
                    // With useRawFormat false, credNum is just the numeric card_number. For
                    // example, card_number 12345 with site_code 7 gives credNum 12345 and
                    // facilityCode 7; a non-numeric card_number becomes 0.
                    val useRawFormat = false
                    val newCredNum = Domain2AccessGrid.computeCredNumFromAccessGrid(seosCardNumber, siteCodeStr, useRawFormat)
                    if (cardPin.credNum != newCredNum) {
                        logger.info("${controllerState.logPrefix}postExecuteSyncTaskElements: ${CredRef(cred)} SEOS/HID pass - updating credNum from ${cardPin.credNum} to $newCredNum (card_number=$seosCardNumber, site_code=$siteCodeStr, useRawFormat=$useRawFormat)")
                        cardPin.credNum = newCredNum
                        needsCredNumUpdate = true
                    }
                    // Update facilityCode from site_code
                    val newFacilityCode = siteCodeStr.toIntOrNull()
                    // A non-numeric site code parses to null, which clears facilityCode.
                    if (cardPin.facilityCode != newFacilityCode) {
                        logger.info("${controllerState.logPrefix}postExecuteSyncTaskElements: ${CredRef(cred)} SEOS/HID pass - updating facilityCode from ${cardPin.facilityCode} to $newFacilityCode")
                        cardPin.facilityCode = newFacilityCode
                        needsFacilityCodeUpdate = true
                    }
                }

                if (!needsRegistrationCodeUpdate && !needsRegistrationUrlUpdate && !needsCredNumUpdate && !needsFacilityCodeUpdate) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${controllerState.logPrefix}postExecuteSyncTaskElements: ${CredRef(cred)} already has registrationCode=$accessPassId, registrationUrl=$newRegistrationUrl")
                    }
                    continue
                }

                if (needsRegistrationCodeUpdate || needsRegistrationUrlUpdate) {
                    logger.info("${controllerState.logPrefix}postExecuteSyncTaskElements: Updating ${CredRef(cred)} registrationCode from $currentRegistrationCode to $accessPassId, registrationUrl from $currentRegistrationUrl to $newRegistrationUrl")
                }

                // Both registration fields are always assigned here. When only the card fields
                // changed, they receive the values they already hold.
                cardPin.registrationCode = accessPassId
                cardPin.registrationUrl = newRegistrationUrl
                session.update(cred)
                anyUpdated = true
            }

            // Commits only when at least one Cred changed; otherwise the open transaction is left
            // for closeSession.
            if (anyUpdated) {
                DbFacade.flushAndCommit(session)
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    // Re-runs syncCredTemplates once at least 3,600,000 ms have passed since the last attempt for
    // this controller, which picks up new pass template pairs and SEOS registrations. For example,
    // a last attempt 3,000,000 ms ago is skipped. Does nothing until doConnect has set api.
    override fun periodicSync(controllerState: ControllerState) {
        val logPrefix = controllerState.logPrefix
        val api: AccessGridApi = controllerState.api ?: return

        // Check if templates need re-sync
        val lastSync = lastTemplatePairSyncTime[controllerState.controllerRef.unid] ?: 0L
        val timeSinceLastSync = System.currentTimeMillis() - lastSync

        if (timeSinceLastSync >= templatePairPollIntervalMs) {
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}periodicSync: syncing template pairs (last sync ${timeSinceLastSync / 1000}s ago)")
            }

            // Re-sync templates - this will automatically create CredTemplates for new pairs
            syncCredTemplates(controllerState, api)
        }
    }

    // Event source used only when webhooks are disabled. Each call reads one page, at the
    // iterator's currentPage, of the event log of every AccessGrid CredTemplate, and advances the
    // page while any template reports more. Once no template does, hasMore goes false and the next
    // call restarts at page 1. The log is therefore read again from the start each cycle, and
    // duplicate filtering on save keeps events from repeating.
    override fun pollEvts(controllerState: ControllerState) {
        val logPrefix = controllerState.logPrefix
        val api: AccessGridApi = controllerState.api ?: return

        // Skip event polling if webhooks are enabled (events come via webhook callbacks)
        if (isWebhooksEnabled()) {
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}pollEvts: skipping event polling (webhooks enabled)")
            }
            return
        }

        // Initialize pollEvtsIterator if null
        if (controllerState.pollEvtsIterator == null) {
            // The iterator lives on the controller state, so paging continues across calls.
            controllerState.pollEvtsIterator = AccessGridPollEvtsIterator()
        }
        val pollEvtsIterator = controllerState.pollEvtsIterator as AccessGridPollEvtsIterator

        // Reset iterator if no more pages (cycle complete)
        if (!pollEvtsIterator.hasMore) {
            // A finished cycle restarts at page 1 with no known total.
            pollEvtsIterator.reset()
        }

        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}pollEvts: pollEvtsIterator=${pollEvtsIterator}")
        }

        // Returns before opening a session if doConnect has not built domain2api yet.
        val domain2api = controllerState.domain2api ?: return

        // Get list of templateIds from CredTemplates
        val session = dbFacade.openSessionNoCache()
        try {
            // Selects templates by technology and a non-null externalId. The query has no account
            // or controller filter, so every such template is polled by every controller.
            val credTemplates = session.createQuery(
                "from CredTemplate ct where ct.cardPinTemplate.credTechnology = :tech and ct.externalId is not null"
            ).setParameter("tech", CredTechnology.ACCESSGRID)
                .list() as List<CredTemplate>

            if (credTemplates.isEmpty()) {
                if (logger.isTraceEnabled) {
                    logger.trace("${logPrefix}pollEvts: no ACCESSGRID CredTemplates found")
                }
                // With no templates, the cycle ends immediately so the next call starts again at
                // page 1.
                pollEvtsIterator.hasMore = false
                return
            }

            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}pollEvts: polling events for ${credTemplates.size} templates, page=${pollEvtsIterator.currentPage}")
            }

            // Poll events for each template (one page at a time)
            var anyTemplateHasMore = false

            // All templates share one page counter. With templates of 1 and 3 pages, the calls
            // read page 1 of both, then pages 2 and 3 of the longer one only, because the shorter
            // one returns no events and false.
            for (credTemplate in credTemplates) {
                val templateId = credTemplate.externalId ?: continue

                val templateHasMore = pollEvtsForTemplate(
                    controllerState = controllerState,
                    api = api,
                    domain2api = domain2api,
                    session = session,
                    templateId = templateId,
                    pollEvtsIterator = pollEvtsIterator
                )

                if (templateHasMore) {
                    anyTemplateHasMore = true
                }
            }

            // Set hasMore based on whether any template has more pages
            if (anyTemplateHasMore) {
                pollEvtsIterator.currentPage++
                pollEvtsIterator.hasMore = true
            } else {
                pollEvtsIterator.hasMore = false
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Poll events for a single template (one page at a time).
     * @return true if this template has more pages, false if complete
     */
    private fun pollEvtsForTemplate(
        controllerState: ControllerState,
        api: AccessGridApi,
        domain2api: Domain2AccessGrid,
        session: Session,
        templateId: String,
        pollEvtsIterator: AccessGridPollEvtsIterator
    ): Boolean {
        val logPrefix = controllerState.logPrefix

        try {
            // Page numbers start at 1 and come from the shared iterator.
            val filters = EventLogFilters(
                page = pollEvtsIterator.currentPage,
                per_page = pollEvtsIterator.perPage
            )

            val response = api.getEventLog(templateId, filters)

            val logs = response.logs ?: emptyList()
            val pagination = response.pagination

            // An empty page ends this template's part of the cycle without opening a transaction.
            if (logs.isEmpty()) {
                if (logger.isTraceEnabled) {
                    logger.trace("${logPrefix}pollEvtsForTemplate($templateId): page ${pollEvtsIterator.currentPage}: no events")
                }

                return false
            }

            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}pollEvtsForTemplate($templateId): page ${pollEvtsIterator.currentPage}: processing ${logs.size} events")
            }

            // The transaction runs on the session shared with pollEvts and is committed per
            // template, so events saved for earlier templates stay saved if a later one fails.
            session.beginTransaction()

            for (logEntry in logs) {
                // Entries without an event name return null and are skipped. Other entries are
                // linked to a Cred through access_pass_id or key_card_id in their metadata, and
                // take controller and account refs from the controller state.
                val b = domain2api.toEvtBuilder(logEntry, session, controllerState.controllerRef, controllerState.accountRef)
                if (b == null) {
                    if (logger.isTraceEnabled) {
                        logger.trace("${logPrefix}pollEvtsForTemplate: skipping event ${logEntry.id}")
                    }

                    continue
                }
                // Duplicate detection keeps the pages that are read again every cycle from storing
                // the same event twice.
                val dup = DbFacade.findDuplicateEvt(session, b.evt)
                if (dup != null) {
                    if (logger.isTraceEnabled) {
                        logger.trace("${logPrefix}pollEvtsForTemplate: duplicate event ${logEntry.id}")
                    }

                    continue
                }

                dbFacade.saveEvt("pollEvtsForTemplate: ", session, b)
                // The claim status change joins the same transaction as the saved event.
                updateCredClaimStatusFromEvt(session, b.evt, logPrefix)

                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}pollEvtsForTemplate: saved event ${logEntry.id}")
                }
            }

            DbFacade.flushAndCommit(session)

            // Determine if this template has more pages
            val totalPages = pagination?.total_pages
            // With total_pages known, page 2 of 3 means more pages follow. Without it, a full page
            // of perPage entries counts as more, so an exact multiple costs one extra empty
            // request.
            val hasMorePages = if (totalPages != null) {
                pollEvtsIterator.currentPage < totalPages
            } else {
                // If no pagination info, assume more pages if we got a full page
                logs.size >= pollEvtsIterator.perPage
            }

            return hasMorePages

        } catch (e: Exception) {
            // The error is logged, the open transaction rolled back, and false returned. One
            // failing template therefore neither stops the others nor keeps the cycle going.
            logger.warn("${logPrefix}pollEvtsForTemplate($templateId): failed: $e")
            if (session.transaction.isActive) {
                session.transaction.rollback()
            }
        }
        return false
    }

    /**
     * Update cardPin.claimStatus based on the AccessGrid event type.
     */
    private fun updateCredClaimStatusFromEvt(session: Session, evt: Evt, logPrefix: String) {
        // CRED_CLAIM_STATUS_EXTERNAL events map through their sub code; others map their EvtCode
        // through DbFacade.evtCodeToCredClaimStatus. A null status means the event does not affect
        // claim status.
        val claimStatus = if (evt.evtCode == EvtCode.CRED_CLAIM_STATUS_EXTERNAL) {
            credClaimStatusFromExternalEvent(evt)
        } else {
            DbFacade.evtCodeToCredClaimStatus(evt.evtCode)
        }

        if (claimStatus == null) {
            return
        }

        // Find the Cred via EvtCredRef
        val credUnid = evt.evtCredRef?.unid
        // Events that were not linked to a Cred cannot update anything.
        if (credUnid == null) {
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}evtCode=${evt.evtCode} has no EvtCredRef; skipping claimStatus update")
            }
            return
        }

        val cred = session.get(Cred::class.java, credUnid)
        if (cred == null) {
            logger.warn("${logPrefix}unable to find Cred unid=${credUnid} to update claimStatus=$claimStatus")
            return
        }

        if (cred.cardPin == null) {
            logger.warn("${logPrefix}${CredRef(cred)} has no cardPin; skipping claimStatus update")
            return
        }

        // session.update is called only on a real change; committing is left to the caller.
        if (cred.cardPin.claimStatus != claimStatus) {
            logger.info("${logPrefix}Updating ${CredRef(cred)} claimStatus from ${cred.cardPin.claimStatus} to $claimStatus")
            cred.cardPin.claimStatus = claimStatus
            session.update(cred)
        } else if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}${CredRef(cred)} already has claimStatus=$claimStatus")
        }
    }

    /**
     * Determine claimStatus from CRED_CLAIM_STATUS_EXTERNAL events.
     * AccessGrid uses externalSubCodeId to indicate specific status.
     */
    private fun credClaimStatusFromExternalEvent(evt: Evt): CredClaimStatus? {
        val externalSubCode = evt.externalSubCodeId ?: return null
        // No AccessGrid event types are mapped to a CredClaimStatus yet
        return when(externalSubCode) {
            else -> null
        }
    }
}
