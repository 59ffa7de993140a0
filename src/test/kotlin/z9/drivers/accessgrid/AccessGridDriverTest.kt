/*
 * Drives AccessGridDriver end to end against an AccessGridStandIn server started on a free port
 * with two templates, one of them seos, and against an in-memory H2 database of its own. The
 * driver is joined to the globals and stopped at construction, so every test advances it by
 * calling cycle() and sets per-controller timestamps such as lastPollEvtsMs or
 * lastMaintainConnectMs to force a step. Helpers write Controllers, holders and Creds in short
 * committed Hibernate transactions before a cycle reads them. Results are read back from the
 * database and, through a separate AccessGridApi, from the server itself.
 */
package z9.drivers.accessgrid

import agserver.AccessGridStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.math.BigInteger
import java.net.URI
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.hibernate.Session
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.config.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.drivers.CommOfflineReasonException
import z9.drivers.accessgrid.api.AccessGridApi
import z9.drivers.accessgrid.api.AccessPassState
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredClaimStatus
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.credholder.CredHolderPhone
import z9.om.credholder.CredHolderPhoneType
import z9.om.dev.DevMod
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.evt.Evt
import z9.platform.accessgrid.DevCreationTemplateData_ACCESSGRID

/** The driver joined as the host's run() joins it, its sync cycle driven step by step against the AccessGrid stand-in. */
class AccessGridDriverTest {
    /**
     * Port 0 lets the OS pick a port; this is a var because the reconnect test stops it and starts
     * a new server on the same port.
     */
    private var server = AccessGridStandIn(0, ACCT, SECRET).start()
    /**
     * The returned template ids become the externalId of the CredTemplates the first cycle
     * creates, which cred() later looks up.
     */
    private val desfire = server.createTemplate(mapOf("name" to "Badge", "platform" to "apple", "use_case" to "employee_badge", "protocol" to "desfire"))
    private val seos = server.createTemplate(mapOf("name" to "Seos", "platform" to "google", "use_case" to "employee_badge", "protocol" to "seos"))
    private val globals = Z9DaemonGlobals(DaemonConfig().apply {
        // JUnit makes a new instance for each test, and the shared counter gives each one a fresh
        // database; DB_CLOSE_DELAY=-1 keeps the in-memory data alive between the separate sessions
        // tx opens.
        jdbcUrl = "jdbc:h2:mem:agdriver${dbs.incrementAndGet()};DB_CLOSE_DELAY=-1"
        // Controllers that carry no address or credentials of their own connect with these values.
        accessGridDriverConfig.apply { apiUrl = server.baseUrl; accountId = ACCT; secretKey = SECRET }
    })
    private val driver = AccessGridDriver().apply { run(globals, ThreadGroup("test")); stop() }
    /**
     * Used only by the assertions, to read passes and event logs straight from the server.
     */
    private val api = AccessGridApi(client, server.baseUrl, ACCT, SECRET)

    @AfterEach
    fun close() {
        server.stop()
        globals.sessionFactory.close()
    }

    /**
     * Commits only after block returns, so a throwing block leaves nothing committed; the session
     * is closed either way, and the block's value, such as a saved id, is returned.
     */
    private fun <T> tx(block: (Session) -> T): T = globals.sessionFactory.openSession().use { s ->
        s.beginTransaction()
        block(s).also { s.transaction.commit() }
    }

    /**
     * configure runs before save, so a test can set address, port or credentials on the row that
     * is actually stored; save returns the generated unid.
     */
    private fun controller(configure: Controller.() -> Unit = {}): Int = tx { s ->
        s.save(Controller().apply { name = "AG"; enabled = true; devMod = DevMod.IO_CONTROLLER_ACCESSGRID_INTEGRATION; configure() }) as Int
    }

    /** A connected controller: one cycle run. */
    private fun connected() = controller().also { driver.cycle() }.let { driver.controllerStates.getValue(it) }

    /**
     * The template is found by externalId, so a connecting cycle must have created it first, or
     * singleResult throws; passing null for email and phone leaves the holder with no contact at
     * all.
     */
    private fun cred(templateId: String, email: String? = "ann@example.com", phone: String? = null): Int = tx { s ->
        val holder = CredHolder().apply {
            name = "Ann Lee"
            email?.let { emails.add(CredHolderEmail().apply { type = CredHolderEmailType.HOME; emailAddress = it }) }
            phone?.let { phones.add(CredHolderPhone().apply { type = CredHolderPhoneType.MOBILE; phoneNumber = it }) }
        }
        s.save(holder)
        s.save(Cred().apply {
            credTemplate = s.createQuery("from CredTemplate t where t.externalId = :id", CredTemplate::class.java)
                .setParameter("id", templateId).singleResult
            credHolder = holder
            // An empty CardPin gives the driver somewhere to write the pass id, install URL and
            // seos card data back.
            cardPin = CardPin()
        }) as Int
    }

    /**
     * Reading in a new transaction shows what the driver has committed by now.
     */
    private fun cardPin(credUnid: Int): CardPin = tx { s -> s.get(Cred::class.java, credUnid).cardPin }

    /**
     * The Cred is loaded inside the transaction, so Hibernate's dirty checking saves the change on
     * commit.
     */
    private fun changeCred(credUnid: Int, change: Cred.() -> Unit) = tx { s -> s.get(Cred::class.java, credUnid).change() }

    /** The holder's phone installing the pass. */
    private fun install(credUnid: Int) = URI(cardPin(credUnid).registrationUrl!!).toURL().readText()

    /**
     * registrationCode holds the AccessGrid pass id; the !! fails if no pass was issued for the
     * Cred.
     */
    private fun pass(credUnid: Int) = api.getAccessPass(cardPin(credUnid).registrationCode!!)

    private fun evts(credUnid: Int) = tx { s ->
        s.createQuery("from Evt e where e.evtCredRef.unid = :c", Evt::class.java).setParameter("c", credUnid).list()
    }

    @Test
    fun `connect uses the controller's settings before the driver config, retries a failure, and needs credentials`() {
        // The controller's own password is wrong, so connecting fails even though the driver
        // config holds the right secret, showing the controller's settings come first.
        val unid = controller { address = "localhost"; port = server.port; disableEncryption = true; username = ACCT; password = "wrong" }
        driver.cycle()
        driver.cycle()
        assertNull(driver.controllerStates.getValue(unid).api)
        // Each of the two cycles made one new attempt, and neither left an api.
        assertEquals(2, driver.controllerStates.getValue(unid).connectionAttempts)

        // With the password corrected, the next cycle's retry connects.
        tx { s -> s.get(Controller::class.java, unid).password = SECRET }
        driver.cycle()
        assertNotNull(driver.controllerStates.getValue(unid).api)

        // A second controller with no username of its own now has no account id anywhere, so
        // doConnect throws AUTHENTICATION.
        globals.daemonConfig.accessGridDriverConfig.accountId = null
        val state = driver.controllerStates.getValue(controller().also { driver.cycle() })
        assertNull(state.api)
        val e = assertThrows<CommOfflineReasonException> { driver.doConnect(state) }
        assertEquals(CommOfflineReason.AUTHENTICATION, e.reason)
    }

    @Test
    fun `each pass template pair becomes an AccessGrid CredTemplate, a renamed one is renamed, seos is registered`() {
        val state = connected()
        val templates = tx { s -> s.createQuery("from CredTemplate", CredTemplate::class.java).list() }.associateBy { it.externalId }
        assertEquals(setOf(desfire, seos), templates.keys)
        with(templates.getValue(desfire)) {
            // The tag is "ACCESSGRID_" plus the server's template id, and the name is the
            // server's.
            assertEquals("ACCESSGRID_$desfire" to "Badge", tag to name)
            assertEquals(CredTechnology.ACCESSGRID, cardPinTemplate.credTechnology)
            assertEquals(DevCreationTemplateData_ACCESSGRID.ACCESSGRID_DATA_LAYOUT_EXTERNAL_ID, cardPinTemplate.dataLayout.externalId)
        }
        assertTrue(state.domain2api!!.isSeosTemplate(seos))
        assertFalse(state.domain2api!!.isSeosTemplate(desfire))

        tx { s -> s.get(CredTemplate::class.java, templates.getValue(desfire).unid).name = "Old name" }
        // Dropping the api makes the next cycle reconnect, and that connect syncs the templates
        // again and restores the server's name.
        state.api = null
        driver.cycle()
        assertEquals("Badge", tx { s -> s.get(CredTemplate::class.java, templates.getValue(desfire).unid).name })
    }

    @Test
    fun `a new Cred gets a pass written back to it, a seos one also its card number, one without contact is skipped`() {
        connected()
        val plain = cred(desfire)
        val mobile = cred(seos, email = null, phone = "+15550100")
        // With neither email nor phone this Cred is skipped: it gets no registrationCode, and the
        // server holds only 2 passes.
        val noContact = cred(desfire, email = null)
        driver.cycle()

        val pass = pass(plain)
        assertEquals(pass.install_url, cardPin(plain).registrationUrl)
        assertEquals("Ann Lee" to AccessPassState.created, pass.full_name to pass.state)
        val seosPass = pass(mobile)
        // For the seos pass, the card number and site code the server assigned are written back
        // into credNum and facilityCode.
        assertEquals(BigInteger(seosPass.card_number!!), cardPin(mobile).credNum)
        assertEquals(seosPass.site_code!!.toInt(), cardPin(mobile).facilityCode)
        assertNull(cardPin(noContact).registrationCode)
        assertEquals(2, api.listAccessPasses().total_count)
    }

    @Test
    fun `a changed Cred updates its pass only when active and only with what the pass lacks`() {
        connected()
        val unid = cred(desfire)
        driver.cycle()
        changeCred(unid) { expires = Date(1_900_000_000_000) }
        driver.cycle()
        // The pass has not been installed yet, so the expiry change is not sent and the pass keeps
        // no expiration date.
        assertNull(pass(unid).expiration_date)

        // Fetching the install URL does what the holder's phone does, which makes the pass active.
        install(unid)
        changeCred(unid) { expires = Date(1_800_000_000_000) }
        driver.cycle()
        assertEquals("2027-01-15T08:00:00Z", pass(unid).expiration_date)

        changeCred(unid) { effective = Date() }
        driver.cycle()
        // The effective change adds no second update, so the log keeps only the one update sent
        // for the expiry.
        assertEquals(1, api.getEventLog(desfire).logs!!.count { it.event == "update" })
    }

    @Test
    fun `a deleted Cred's active pass is deleted, a never installed one is left`() {
        connected()
        val installed = cred(desfire)
        val notInstalled = cred(desfire)
        driver.cycle()
        install(installed)
        val passIds = listOf(installed, notInstalled).map { cardPin(it).registrationCode!! }
        // Both Creds are deleted in one transaction, so the next cycle sees both deletions
        // together.
        tx { s -> listOf(installed, notInstalled).forEach { s.delete(s.get(Cred::class.java, it)) } }
        driver.cycle()
        // Only the installed pass is deleted; the never installed one stays in the created state.
        assertEquals(listOf(AccessPassState.deleted, AccessPassState.created), passIds.map { api.getAccessPass(it).state })
    }

    @Test
    fun `events are polled page by page into Evts once each and set the claim status`() {
        val state = connected()
        val creds = (1..20).map { cred(desfire) }
        // Marking the poll as just done keeps the cycle that issues the 20 passes from polling.
        state.lastPollEvtsMs = System.currentTimeMillis()
        driver.cycle()
        install(creds[0])
        // Resetting lastPollEvtsMs to 0 makes the next cycle poll.
        val poll = { state.lastPollEvtsMs = 0; driver.cycle() }

        poll()
        assertEquals(CredClaimStatus.IN_PROGRESS, cardPin(creds[0]).claimStatus)
        // The first poll yields 20 Evts, and the installed pass is only IN_PROGRESS; the second
        // poll moves it to CLAIMED.
        assertEquals(20, creds.sumOf { evts(it).size })
        poll()
        assertEquals(CredClaimStatus.CLAIMED, cardPin(creds[0]).claimStatus)
        poll()
        // The third poll brings the total to 21 for 20 Creds, as each event may be saved only
        // once.
        assertEquals(21, creds.sumOf { evts(it).size })
    }

    @Test
    fun `doMaintainConnect keeps checking the connection, drops a dead one and connects again`() {
        val state = connected()
        val connectedApi = state.api
        // Zeroing the timestamp forces a connection check on the next cycle; assertSame shows a
        // live connection is kept rather than rebuilt.
        state.lastMaintainConnectMs = 0
        driver.cycle()
        assertSame(connectedApi, state.api)

        val port = server.port
        server.stop()
        state.lastMaintainConnectMs = 0
        driver.cycle()
        assertNull(state.api)
        // Reusing the old port keeps the configured baseUrl valid, so the next cycle can connect
        // again.
        server = AccessGridStandIn(port, ACCT, SECRET).start()
        driver.cycle()
        assertNotNull(state.api)
    }

    companion object {
        const val ACCT = "acct-1"
        const val SECRET = "secret-1"
        val dbs = AtomicInteger()
        /**
         * One CIO client is shared by every instance and used only for the assertion-side
         * AccessGridApi.
         */
        val client = HttpClient(CIO)
    }
}
