/*
 * Drives each public call of AccessGridApi over real HTTP against the in-process agserver, which
 * the class starts once on a free port and stops after all tests. Because of the per-class
 * lifecycle, every test shares one server, one CIO client and one api. The server's templates,
 * passes and logs therefore pile up across tests, so the checks look for ids made in the same test
 * rather than expect whole lists. The helpers template and issue build the fixtures each test
 * needs. The last test builds extra clients with a wrong secret and a dead port to check the error
 * types.
 */
package z9.drivers.accessgrid.api

import agserver.AccessGridStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.ServerSocket
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import z9.webserver.HttpStatusCodeException

/** Every public call of AccessGridApi, against the AccessGrid stand-in started in this JVM. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AccessGridApiTest {
    /**
     * Port 0 lets the server bind a free port, and baseUrl reads the bound one. start() must
     * therefore have run before api is built, which the field order ensures.
     */
    private val server = AccessGridStandIn(0, "acct-1", "secret-1").start()
    private val client = HttpClient(CIO)
    private val api = AccessGridApi(client, server.baseUrl, "acct-1", "secret-1")

    @AfterAll
    fun stop() {
        client.close()
        server.stop()
    }

    /**
     * Returns only the new template's id. The name carries the protocol, and the platform defaults
     * to apple, which the pass template pairs list files under ios_template.
     */
    private fun template(protocol: CardTemplateProtocol, platform: CardTemplatePlatform = CardTemplatePlatform.apple) =
        api.createCardTemplate(CreateCardTemplateRequest("Badge $protocol", platform, CardTemplateUseCase.employee_badge, protocol)).id

    /**
     * Every pass carries the metadata z9_cred_unid = 7, which the lifecycle test reads back after
     * install.
     */
    private fun issue(templateId: String, name: String = "Ann Lee") = api.issueAccessPass(
        IssueAccessPassRequest(card_template_id = templateId, full_name = name, email = "ann@example.com",
            metadata = mapOf("z9_cred_unid" to "7")))

    @Test
    fun `card templates are created, read and listed as pass template pairs`() {
        val created = api.createCardTemplate(CreateCardTemplateRequest("Staff", CardTemplatePlatform.google,
            CardTemplateUseCase.hotel, CardTemplateProtocol.seos, iphone_count = 2))
        val appleId = template(CardTemplateProtocol.desfire)

        val t = api.getCardTemplate(created.id)
        assertEquals(listOf("Staff", CardTemplatePlatform.google, CardTemplateUseCase.hotel, CardTemplateProtocol.seos, 2),
            listOf(t.name, t.platform, t.use_case, t.protocol, t.allowed_device_counts?.iphone))

        // perPage = 100 keeps templates from earlier tests on the shared server from pushing these
        // two off the first page, whose default size on the server is 20.
        val pairs = api.listPassTemplatePairs(perPage = 100).pass_template_pairs!!.associateBy { it.id }
        // A google template appears as the android side of its pair and an apple one as the ios
        // side; each pair's id is the template's own id.
        assertEquals(created.id, pairs.getValue(created.id).android_template?.id)
        assertEquals("Staff", pairs.getValue(created.id).name)
        assertEquals(appleId, pairs.getValue(appleId).ios_template?.id)
    }

    @Test
    fun `a pass lives through issue, install, get, update, suspend, resume, unlink and delete`() {
        val templateId = template(CardTemplateProtocol.seos)
        val issued = issue(templateId)
        assertEquals(AccessPassState.created, issued.state)
        // A seos pass issued without card data gets its card number from the server.
        val detail = issued.details!!.single()
        assertNotNull(detail.card_number)
        assertEquals(detail.card_number, api.getAccessPass(issued.id).card_number)

        // The install URL lies outside /v1, so a plain unsigned GET works; on the server it moves
        // the pass from created to active, as a phone install would.
        URI(issued.install_url!!).toURL().readText()
        val installed = api.getAccessPass(issued.id)
        assertEquals(AccessPassState.active, installed.state)
        assertEquals(mapOf("z9_cred_unid" to "7"), installed.metadata)

        api.updateAccessPass(issued.id, UpdateAccessPassRequest(full_name = "Ann Smith", employee_id = "E-9"))
        val updated = api.getAccessPass(issued.id)
        assertEquals(listOf("Ann Smith", "E-9"), listOf(updated.full_name, updated.employee_id))

        // Runs one action, then reads the state back. The chain below must keep its order, since
        // each transition is accepted only from the state the previous one left: active to
        // suspended, back to active, then unlinked, then deleted.
        fun stateAfter(call: (String) -> Unit): AccessPassState? = call(issued.id).let { api.getAccessPass(issued.id).state }
        assertEquals(AccessPassState.suspended, stateAfter(api::suspendAccessPass))
        assertEquals(AccessPassState.active, stateAfter(api::resumeAccessPass))
        assertEquals(AccessPassState.unlinked, stateAfter(api::unlinkAccessPass))
        assertEquals(AccessPassState.deleted, stateAfter(api::deleteAccessPass))
    }

    @Test
    fun `passes are listed all together and filtered by template and state`() {
        val templateId = template(CardTemplateProtocol.desfire)
        val kept = issue(templateId)
        val deleted = issue(templateId, "Bob Ray")
        api.deleteAccessPass(deleted.id)

        // Without filters the list spans the passes of all tests, so only containment is checked;
        // the deleted pass is still listed.
        assertTrue(api.listAccessPasses().keys!!.map { it.id }.containsAll(listOf(kept.id, deleted.id)))
        // A template filter alone keeps deleted passes, hence both ids and a total_count of 2;
        // adding state = created drops the deleted one.
        val ofTemplate = api.listAccessPasses(ListAccessPassesParams(template_id = templateId))
        assertEquals(setOf(kept.id, deleted.id), ofTemplate.keys!!.map { it.id }.toSet())
        assertEquals(2, ofTemplate.total_count)
        val created = api.listAccessPasses(ListAccessPassesParams(template_id = templateId, state = "created"))
        assertEquals(listOf(kept.id), created.keys!!.map { it.id })
    }

    @Test
    fun `the event log of a template is read page by page`() {
        val templateId = template(CardTemplateProtocol.desfire)
        val first = issue(templateId)
        val second = issue(templateId, "Bob Ray")
        URI(first.install_url!!).toURL().readText()
        api.deleteAccessPass(second.id)

        // Pages are fetched from 1 upward until one comes back empty. Four events (two issues, one
        // install, one delete) at 3 per page give pages of 3 and 1, and then the empty page 3 ends
        // the sequence.
        val pages = generateSequence(1) { it + 1 }
            .map { api.getEventLog(templateId, EventLogFilters(page = it, per_page = 3)) }
            .takeWhile { !it.logs.isNullOrEmpty() }.toList()
        assertEquals(listOf(3, 1), pages.map { it.logs!!.size })
        // The expected pagination is page 2 at 3 per page, with (4 + 3 - 1) / 3 = 2 pages and 4
        // events in all.
        assertEquals(PaginationDto(2, 3, 2, 4), pages.last().pagination)
        val logs = pages.flatMap { it.logs!! }
        assertEquals(listOf("issue", "issue", "install", "delete"), logs.map { it.event })
        // Each log entry names its pass in metadata, so the order issue, issue, install, delete
        // maps to first, second, first, second.
        assertEquals(listOf(first.id, second.id, first.id, second.id), logs.map { it.metadata?.get("access_pass_id") })
    }

    @Test
    fun `webhooks are created, listed and deleted`() {
        // No auth_method is sent, so the server fills in bearer_token, which the listing checks.
        // The private key comes back only from create, not from the list.
        val created = api.createWebhook(CreateWebhookRequest("Z9 hook", "http://localhost:1/cb",
            subscribed_events = listOf(CloudEventType.ACCESS_PASS_ACTIVATED)))
        assertNotNull(created.private_key)

        val listed = api.listWebhooks().webhooks!!.single { it.id == created.id }
        assertEquals(listOf("http://localhost:1/cb", "bearer_token"), listOf(listed.url, listed.auth_method))
        assertEquals(listOf(CloudEventType.ACCESS_PASS_ACTIVATED), listed.subscribed_events)

        api.deleteWebhook(created.id)
        assertTrue(api.listWebhooks().webhooks!!.none { it.id == created.id })
        // A second delete of the same webhook fails with 404, which reaches the caller as
        // HttpStatusCodeException.
        assertEquals(404, assertThrows<HttpStatusCodeException> { api.deleteWebhook(created.id) }.statusCode)
    }

    @Test
    fun `a wrong signature, an unknown pass and an unreachable server fail as the client promises`() {
        val wrongSecret = AccessGridApi(client, server.baseUrl, "acct-1", "wrong")
        // A wrong secret gives a payload signature the server rejects with 401. This is checked
        // both for a bodiless GET and for a POST with a JSON body.
        assertEquals(401, assertThrows<HttpStatusCodeException> { wrongSecret.listAccessPasses() }.statusCode)
        assertEquals(401, assertThrows<HttpStatusCodeException> {
            wrongSecret.createCardTemplate(CreateCardTemplateRequest("X", CardTemplatePlatform.apple, CardTemplateUseCase.hotel))
        }.statusCode)

        assertEquals(404, assertThrows<HttpStatusCodeException> { api.getAccessPass("no-such-pass") }.statusCode)

        // Binding port 0 and closing the socket at once yields a port that is most likely unused.
        // The connection then fails before any HTTP status exists, so the client raises
        // AccessGridApiInvocationException instead.
        val closedPort = ServerSocket(0).use { it.localPort }
        val noServer = AccessGridApi(client, "http://localhost:$closedPort", "acct-1", "secret-1")
        assertThrows<AccessGridApiInvocationException> { noServer.getAccessPass("any") }
    }
}
