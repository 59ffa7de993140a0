/*
 * Tests AccessGridWebhookDriver, the HTTP server that takes AccessGrid callbacks, together with
 * the webhook registration AccessGridDriver does when it connects. With the PER_CLASS lifecycle
 * one instance serves every test, so the AccessGridStandIn server, the webhook server on a free
 * port and the "webhook" database are shared and torn down once in stop(). Tests that need other
 * settings build extra globals with their own database names, and every webhook driver started is
 * kept in servers so it is stopped at the end. Callbacks are posted with the JDK HttpClient, the
 * way AccessGrid would post them, and checked as Evt rows and Cred state; AccessGridDriver cycles
 * are run by hand for each database.
 */
package z9.drivers.accessgrid

import agserver.AccessGridStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Date
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.hibernate.Session
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import z9.config.AccessGridWebhookConfig
import z9.config.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.drivers.accessgrid.api.AccessGridApi
import z9.drivers.accessgrid.api.CreateWebhookRequest
import z9.drivers.accessgrid.api.IssueAccessPassRequest
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredClaimStatus
import z9.om.cred.CredTemplate
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.dev.DevMod
import z9.om.dev.types.Controller
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sync.SyncStateElement
import z9.platform.DevPlatformMgr
import z9.platform.accessgrid.AccessGridDevPlatformInfoHolder

/** The webhook server on a free port and the driver's webhook registration, with events delivered by the AccessGrid stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AccessGridWebhookDriverTest {
    /**
     * Port 0 makes the server pick a free port; baseUrl then carries it.
     */
    private val ag = AccessGridStandIn(0, "acct", "secret").start()
    private val client = HttpClient(CIO)
    private val api = AccessGridApi(client, ag.baseUrl, "acct", "secret")
    private val http = java.net.http.HttpClient.newHttpClient()
    /**
     * Binds port 0, reads the port and closes the socket, so the webhook server can bind that port
     * next.
     */
    private val port = freePort()
    private val globals = globals("webhook", port)
    private val servers = mutableListOf<AccessGridWebhookDriver>()
    /**
     * Started at construction, so the health check and callback tests find the server already
     * listening.
     */
    private val server = start(globals)

    @AfterAll
    fun stop() {
        servers.forEach { it.stop() }
        ag.stop()
        client.close()
    }

    /**
     * The ServerSocket is closed by use before the port is returned.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun globals(db: String, port: Int, run: Boolean = true, agUrl: String = ag.baseUrl, configure: (AccessGridWebhookConfig) -> Unit = {}) =
        Z9DaemonGlobals(DaemonConfig().apply {
            jdbcUrl = "jdbc:h2:mem:$db;DB_CLOSE_DELAY=-1"
            accessGridDriverConfig.apply { apiUrl = agUrl; accountId = "acct"; secretKey = "secret" }
            accessGridWebhookConfig = AccessGridWebhookConfig().apply {
                isRun = run
                callbackUrl = "http://localhost:$port"
                webServerConfig.listenPort = port
                configure(this)
            }
        })

    /**
     * The AccessGrid platform info is registered before runLicensed, and runLicensed is called
     * rather than run, which checks a licence first.
     */
    private fun start(g: Z9DaemonGlobals) = AccessGridWebhookDriver().also {
        DevPlatformMgr.register(AccessGridDevPlatformInfoHolder())
        it.runLicensed(g, ThreadGroup("webhook"))
        servers += it
    }

    private fun <T> db(g: Z9DaemonGlobals = globals, work: (Session) -> T): T = g.sessionFactory.openSession().use { s ->
        s.beginTransaction()
        work(s).also { s.transaction.commit() }
    }

    /** Each database's AccessGridDriver, joined as the host joins it; its cycles are then driven step by step. */
    private val drivers = HashMap<Z9DaemonGlobals, AccessGridDriver>()
    /**
     * getValue throws unless controller() has already created a driver for these globals.
     */
    private fun cycle(g: Z9DaemonGlobals) = drivers.getValue(g).cycle()

    /**
     * Creates and joins the AccessGridDriver for the globals once; later controllers for the same
     * database reuse it.
     */
    private fun controller(g: Z9DaemonGlobals, enabled: Boolean = true, keyIdentifier: String? = null) = db(g) { s ->
        drivers.getOrPut(g) { AccessGridDriver().apply { run(g, ThreadGroup("driver")); stop() } }
        val c = Controller().apply { name = "AG"; this.enabled = enabled; devMod = DevMod.IO_CONTROLLER_ACCESSGRID_INTEGRATION }
        // Sets the back-reference from the config to its Controller before the save.
        c.controllerConfig.controller = c
        // The optional key ref is saved before the controller that points to it; callbacks check
        // their bearer token against this key identifier.
        c.controllerConfig.encryptionKeyRef = keyIdentifier?.let { EncryptionKeyRef().apply { this.keyIdentifier = it; s.save(this) } }
        s.save(c)
        c.unid
    }

    /**
     * Leaves out the Authorization header when token is null and returns only the status code.
     */
    private fun post(body: String, token: String?) = http.send(
        HttpRequest.newBuilder(URI("http://localhost:$port/accessgrid/callback")).POST(HttpRequest.BodyPublishers.ofString(body))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build(),
        HttpResponse.BodyHandlers.ofString()).statusCode()

    /**
     * The body is discarded; if nothing listens on the port, send throws ConnectException.
     */
    private fun getHealthCheck(p: Int) = http.send(HttpRequest.newBuilder(URI("http://localhost:$p/accessgrid/health-check")).build(),
        HttpResponse.BodyHandlers.discarding()).statusCode()

    private fun evts(g: Z9DaemonGlobals = globals) = db(g) { s -> s.createQuery("from Evt", Evt::class.java).list() }

    @Test
    fun `run checks the licence before it starts a server`() {
        val p = freePort()
        // Plain run refuses without a licence, and the ConnectException below shows no server was
        // bound on the port.
        assertThrows<SecurityException> { AccessGridWebhookDriver().run(globals("licence", p), ThreadGroup("licence")) }
        assertThrows<ConnectException> { getHealthCheck(p) }
    }

    @Test
    fun `connect replaces the driver's stale webhooks with its target, stores the key and skips polling, and with webhooks off leaves them and polls`() {
        // A server of its own gives this test a webhook list no other test touches; finally stops
        // it even when an assertion fails.
        val other = AccessGridStandIn(0, "acct", "secret").start()
        try {
            val otherApi = AccessGridApi(client, other.baseUrl, "acct", "secret")
            val templateId = other.createTemplate(mapOf("name" to "Badge", "platform" to "apple", "use_case" to "employee_badge"))
            otherApi.issueAccessPass(IssueAccessPassRequest(card_template_id = templateId, full_name = "Ann", email = "ann@example.com"))
            // A webhook under a foreign name must survive, and the stale one under the driver's
            // prefix must be replaced.
            val foreign = otherApi.createWebhook(CreateWebhookRequest("Other app", "http://localhost:1/x", subscribed_events = listOf("x"))).id
            otherApi.createWebhook(CreateWebhookRequest("${AccessGridDriver.WEBHOOK_NAME_PREFIX} - old", "http://localhost:1/old", subscribed_events = listOf("x")))
            // The same port as the shared server, so the expected callback URL matches the running
            // webhook server.
            val on = globals("register-on", port, agUrl = other.baseUrl)
            controller(on)
            cycle(on)

            val hooks = otherApi.listWebhooks().webhooks!!
            // single throws on zero or several matches, so it also shows the stale prefixed
            // webhook was removed.
            val ours = hooks.single { it.name!!.startsWith(AccessGridDriver.WEBHOOK_NAME_PREFIX) }
            assertEquals(listOf("http://localhost:$port/accessgrid/callback", "bearer_token"), listOf(ours.url, ours.auth_method))
            assertTrue(hooks.any { it.id == foreign })
            val key = db(on) { s -> s.createQuery("from Controller", Controller::class.java).singleResult.controllerConfig.encryptionKeyRef.keyIdentifier }
            assertTrue(key.startsWith(AccessGridWebhookDriver.KEY_IDENTIFIER_PREFIX))
            // The issue event is still in the server's log, yet no Evt exists, because with
            // webhooks on the driver does not poll.
            assertTrue(evts(on).isEmpty()) // the pass's issue event stays in the log: no polling

            val off = globals("register-off", port, run = false, agUrl = other.baseUrl)
            controller(off)
            cycle(off)
            // With webhooks off the ids stay exactly as they were, and the issue event is polled
            // into Evts.
            assertEquals(hooks.map { it.id }, otherApi.listWebhooks().webhooks!!.map { it.id })
            assertFalse(evts(off).isEmpty()) // polled
        } finally {
            other.stop()
        }
    }

    @Test
    fun `an activated pass saves its Evt, claims the Cred, rewinds a changed Cred's sync state and writes the seos card data`() {
        val templateId = ag.createTemplate(mapOf("name" to "Seos", "platform" to "google", "use_case" to "employee_badge", "protocol" to "seos"))
        controller(globals)
        cycle(globals) // connects: the template becomes a CredTemplate, the webhook is registered
        val creds = db { s ->
            val template = s.createQuery("from CredTemplate where externalId = :id", CredTemplate::class.java).setParameter("id", templateId).singleResult
            List(2) { i ->
                val holder = CredHolder().apply { name = "Holder $i"; emails.add(CredHolderEmail().apply { type = CredHolderEmailType.HOME; emailAddress = "h$i@example.com" }) }
                s.save(holder)
                Cred().apply { credTemplate = template; credHolder = holder; cardPin = CardPin(); s.save(this) }.unid
            }
        }
        cycle(globals) // issues both passes
        val installUrls = db { s ->
            val (changed, unchanged) = creds.map { s.get(Cred::class.java, it) }
            // The edit is committed but not synced, so the callback must rewind this Cred's sync
            // state.
            changed.effective = Date() // a change not synced yet
            // Clearing credNum and facilityCode makes the card data that the callback writes back
            // visible below.
            listOf(changed, unchanged).map { it.cardPin.apply { credNum = null; facilityCode = null }.registrationUrl }
        }
        // Each install makes AccessGrid post an activation callback to the webhook server.
        installUrls.forEach { URI(it).toURL().readText() } // the holder's phone installs each pass
        db { s ->
            val (changed, unchanged) = creds.map { s.get(Cred::class.java, it) }
            val synced = s.createQuery("from SyncStateElement", SyncStateElement::class.java).list().associate { it.objUnid to it.objVersion }
            // The changed Cred's sync state is reset to objVersion -1, while the unchanged one
            // keeps its current version.
            assertEquals(listOf(-1, unchanged.version), listOf(synced[changed.unid], synced[unchanged.unid]))
            for (pin in listOf(changed.cardPin, unchanged.cardPin)) {
                val pass = api.getAccessPass(pin.registrationCode)
                // Both pins are claimed and hold the card number and site code of their passes.
                assertEquals(listOf(CredClaimStatus.CLAIMED, pass.card_number!!.toBigInteger(), pass.site_code!!.toInt()),
                    listOf(pin.claimStatus, pin.credNum, pin.facilityCode))
            }
        }
        // One CRED_CLAIM_STATUS_CLAIMED Evt per Cred, in the order the Creds were created.
        assertEquals(creds, evts().filter { it.evtCode == EvtCode.CRED_CLAIM_STATUS_CLAIMED }.map { it.evtCredRef.unid })
    }

    @Test
    fun `the health check answers and the host's healthCheck passes while the server runs`() {
        assertEquals(200, getHealthCheck(port))
        // The answered health check also sets the handler's flag, and the host-side healthCheck()
        // passes without throwing.
        assertTrue(globals.healthCheckHandler.handlingGetHealthCheck())
        server.healthCheck()
    }

    @Test
    fun `with useHttps a missing keystore is generated and the server answers over TLS until stopped`() {
        val p = freePort()
        // The keystore file is in a fresh temp directory and does not exist yet, so starting with
        // useHttps must generate it.
        val keystore = File(Files.createTempDirectory("keystore").toFile(), "webhook.p12")
        val g = globals("https", p) { it.webServerConfig.isUseHttps = true
            it.webServerConfig.keystoreConfig = AccessGridWebhookConfig.KeystoreConfig().apply { this.keystore = keystore.path; keystorePassword = "changeit" } }
        val tls = start(g)
        assertTrue(keystore.exists())
        // No call has come in yet, so the health check asks the server itself over https.
        tls.healthCheck() // no call came in yet: it asks the server itself, over https
        assertTrue(g.healthCheckHandler.handlingGetHealthCheck())
        tls.stop()
        // Once the server is stopped, healthCheck throws IllegalStateException.
        assertThrows<IllegalStateException> { tls.healthCheck() }
    }

    @Test
    fun `a callback without the controller's bearer token answers 401 and a body that is not a CloudEvent 400`() {
        // The controller is disabled, yet its key identifier, derived from the token, still
        // decides which bearer token a callback must carry.
        controller(globals, enabled = false, keyIdentifier = AccessGridWebhookDriver.computeKeyIdentifier("known-token"))
        val event = """{"specversion":"1.0","id":"evt-401","type":"ag.access_pass.suspended","data":{"id":"p1"}}"""
        assertEquals(401, post(event, null))
        assertEquals(401, post(event, "wrong-token"))
        // A valid token with a body that is not JSON gets 400, and no Evt with this id is saved.
        assertEquals(400, post("not json", "known-token"))
        assertTrue(evts().none { it.externalId == "evt-401" })
    }

    @Test
    fun `a duplicate event is answered but saved once`() {
        controller(globals, enabled = false, keyIdentifier = AccessGridWebhookDriver.computeKeyIdentifier("dup-token"))
        val event = """{"specversion":"1.0","id":"evt-dup","type":"ag.access_pass.suspended","data":{"id":"p2"}}"""
        // Both posts of the same event id get 200, but only one Evt row is saved.
        assertEquals(listOf(200, 200), List(2) { post(event, "dup-token") })
        assertEquals(1, evts().count { it.externalId == "evt-dup" })
    }
}
