// Stand-in for the AccessGrid web API server: an in-memory Javalin server answering the calls AccessGridApi makes.
package agserver

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.module.kotlin.convertValue
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.javalin.Javalin
import io.javalin.http.BadRequestResponse
import io.javalin.http.ConflictResponse
import io.javalin.http.Context
import io.javalin.http.NotFoundResponse
import io.javalin.http.UnauthorizedResponse
import org.apache.logging.log4j.LogManager
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private typealias Obj = MutableMap<String, Any?>

/**
 * Holds card templates, access passes, per-template event logs and webhooks in memory. Every call under
 * /v1 must carry the account id and the HMAC signature of its payload. A GET on a pass's install URL
 * stands in for the holder's phone installing it.
 */
class AccessGridStandIn(private val requestedPort: Int, private val accountId: String, private val secretKey: String) {
    private val logger = LogManager.getLogger(AccessGridStandIn::class.java)
    private val mapper = jacksonObjectMapper().setDefaultPropertyInclusion(
        JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL))
    private val delivery = CloudEventDelivery()
    private val lock = Any()
    // Templates, passes, logs and webhooks live only in these maps, so they vanish when this
    // server stops, unlike the hosted AccessGrid service, which keeps them between sessions.
    private val templates = LinkedHashMap<String, Obj>()
    private val passes = LinkedHashMap<String, Obj>()
    private val logs = HashMap<String, MutableList<Map<String, Any?>>>()
    private val webhooks = LinkedHashMap<String, Obj>()
    private var nextCardNumber = 1
    private var app: Javalin? = null

    /** The port actually bound (the one asked for, or a free one when 0 was asked for). */
    val port: Int get() = app!!.port()
    val baseUrl: String get() = "http://localhost:$port"

    fun start(): AccessGridStandIn {
        app = Javalin.create { config ->
            config.startup.showJavalinBanner = false
            val r = config.routes
            r.before("/v1/*") { ctx -> checkSignature(ctx) }
            r.exception(JacksonException::class.java) { e, ctx -> ctx.status(400).result("Invalid JSON: ${e.originalMessage}") }

            r.post("/v1/console/card-templates") { ctx ->
                val t = synchronized(lock) { templates.getValue(createTemplate(body(ctx))) }
                send(ctx, 201, mapOf("id" to t["id"], "estimated_publishing_date" to t["created_at"], "metadata" to t["metadata"]))
            }
            r.get("/v1/console/card-templates/{id}") { ctx -> respond(ctx, 200) { templateView(template(ctx.pathParam("id"))) } }
            r.get("/v1/console/card-templates/{id}/logs") { ctx ->
                respond(ctx, 200) {
                    template(ctx.pathParam("id"))
                    val (items, pagination) = page(ctx, logs[ctx.pathParam("id")].orEmpty())
                    mapOf("logs" to items, "pagination" to pagination)
                }
            }
            r.get("/v1/console/pass-template-pairs") { ctx ->
                respond(ctx, 200) {
                    val (items, pagination) = page(ctx, templates.values.map { t ->
                        val side = if (t["platform"] == "google") "android_template" else "ios_template"
                        mapOf("id" to t["id"], "name" to t["name"], "created_at" to t["created_at"],
                            side to mapOf("id" to t["id"], "name" to t["name"], "platform" to t["platform"]))
                    })
                    mapOf("pass_template_pairs" to items, "pagination" to pagination)
                }
            }

            r.get("/v1/key-cards") { ctx ->
                respond(ctx, 200) {
                    val found = passes.values.filter { p ->
                        ctx.queryParam("template_id").let { it == null || it == p["card_template_id"] } &&
                            ctx.queryParam("state").let { it == null || it == p["state"] }
                    }
                    val (items, pg) = page(ctx, found.map(::passView))
                    mapOf("count" to items.size, "total_count" to pg["total_count"], "page" to pg["current_page"],
                        "per_page" to pg["per_page"], "total_pages" to pg["total_pages"], "keys" to items)
                }
            }
            r.post("/v1/key-cards") { ctx ->
                val req = body(ctx)
                respond(ctx, 201) { out ->
                    val t = templates[req["card_template_id"]] ?: throw NotFoundResponse("Unknown card_template_id")
                    if (req["full_name"] == null) throw BadRequestResponse("full_name is required")
                    val id = newId()
                    val pass: Obj = LinkedHashMap(req)
                    pass += mapOf("id" to id, "state" to "created", "created_at" to now(), "install_url" to "$baseUrl/install/$id")
                    // A seos pass issued without card data gets its card number and site code from this server.
                    if (t["protocol"] == "seos" && req["card_number"] == null && req["card_bits"] == null) {
                        pass["card_number"] = (nextCardNumber++).toString()
                        pass["site_code"] = SEOS_SITE_CODE
                    }
                    passes[id] = pass
                    out += passEvent(pass, "issue")
                    passView(pass) + ("details" to listOf(pass.filterKeys { it in DETAIL_FIELDS }))
                }
            }
            r.get("/v1/key-cards/{id}") { ctx -> respond(ctx, 200) { passView(pass(ctx.pathParam("id"))) } }
            r.patch("/v1/key-cards/{id}") { ctx ->
                val req = body(ctx)
                respond(ctx, 200) { out ->
                    val pass = pass(ctx.pathParam("id"))
                    if (pass["state"] == "deleted") throw ConflictResponse("Access pass is deleted")
                    pass += req.filterKeys { it in UPDATE_FIELDS }
                    out += passEvent(pass, "update")
                    passView(pass)
                }
            }
            r.post("/v1/key-cards/{id}/{action}") { ctx ->
                val action = ctx.pathParam("action")
                if (action !in TRANSITIONS || action == "install") throw NotFoundResponse()
                respond(ctx, 200) { out -> changeState(pass(ctx.pathParam("id")), action, out) }
            }
            // The holder's phone: opening the install URL installs the pass.
            r.get("/install/{id}") { ctx ->
                respond(ctx, 200) { out ->
                    val pass = pass(ctx.pathParam("id"))
                    if (pass["state"] == "active") passView(pass) else changeState(pass, "install", out)
                }
            }

            r.get("/v1/console/webhooks") { ctx ->
                respond(ctx, 200) {
                    val (items, pagination) = page(ctx, webhooks.values.map { w -> w.filterKeys { it != "private_key" } })
                    mapOf("webhooks" to items, "pagination" to pagination)
                }
            }
            r.post("/v1/console/webhooks") { ctx ->
                val req = body(ctx)
                if (req["url"] !is String || req["subscribed_events"] !is List<*>) throw BadRequestResponse("url and subscribed_events are required")
                val key = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                val hook: Obj = linkedMapOf("id" to newId(), "name" to req["name"], "url" to req["url"],
                    "auth_method" to (req["auth_method"] ?: "bearer_token"), "subscribed_events" to req["subscribed_events"],
                    "created_at" to now(), "private_key" to key)
                synchronized(lock) { webhooks[hook["id"] as String] = hook }
                send(ctx, 201, hook)
            }
            r.delete("/v1/console/webhooks/{id}") { ctx ->
                synchronized(lock) { webhooks.remove(ctx.pathParam("id")) } ?: throw NotFoundResponse("Unknown webhook")
                ctx.status(204)
            }
        }.start(requestedPort)
        return this
    }

    fun stop() {
        app?.stop()
    }

    /** Creates a card template from a create request (as posted, or read from the templates file); returns its id. */
    fun createTemplate(req: Map<String, Any?>): String {
        for (field in listOf("name", "platform", "use_case")) {
            if (req[field] !is String) throw BadRequestResponse("$field is required")
        }
        val id = newId()
        synchronized(lock) { templates[id] = LinkedHashMap(req).apply { put("id", id); put("created_at", now()) } }
        return id
    }

    private fun checkSignature(ctx: Context) {
        // The signed payload is the raw body where there is one, else the sig_payload query value.
        val payload = ctx.body().ifEmpty { ctx.queryParam("sig_payload") ?: "" }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secretKey.toByteArray(), "HmacSHA256")) }
        val expected = mac.doFinal(Base64.getEncoder().encodeToString(payload.toByteArray()).toByteArray())
            .joinToString("") { "%02x".format(it) }
        val sent = ctx.header("X-PAYLOAD-SIG") ?: ""
        if (ctx.header("X-ACCT-ID") != accountId || !MessageDigest.isEqual(expected.toByteArray(), sent.lowercase().toByteArray())) {
            logger.info("Rejected ${ctx.method()} ${ctx.path()}: wrong account id or payload signature")
            throw UnauthorizedResponse("Invalid account id or payload signature")
        }
    }

    private fun changeState(pass: Obj, action: String, out: MutableList<CloudEventDelivery.Delivery>): Map<String, Any?> {
        val (from, to) = TRANSITIONS.getValue(action)
        if (pass["state"] !in from) throw ConflictResponse("Cannot $action an access pass that is ${pass["state"]}")
        pass["state"] = to
        out += passEvent(pass, action)
        return passView(pass)
    }

    /** Writes the event to the pass's template log and returns its CloudEvent for each subscribed webhook. */
    private fun passEvent(pass: Map<String, Any?>, event: String): List<CloudEventDelivery.Delivery> {
        val templateId = pass["card_template_id"] as String
        val id = newId()
        val time = now()
        logs.getOrPut(templateId) { mutableListOf() } +=
            mapOf("id" to id, "event" to event, "created_at" to time, "metadata" to mapOf("access_pass_id" to pass["id"]))
        val type = CLOUD_EVENT_TYPES.getValue(event)
        val hooks = webhooks.values.filter { type in (it["subscribed_events"] as List<*>) }
        if (hooks.isEmpty()) return emptyList()
        val data = mapOf("id" to pass["id"], "card_template_id" to templateId, "metadata" to pass["metadata"],
            "protocol" to templates[templateId]?.get("protocol"), "card_number" to pass["card_number"], "site_code" to pass["site_code"])
        val json = mapper.writeValueAsString(mapOf("specversion" to "1.0", "id" to id, "source" to baseUrl, "type" to type,
            "datacontenttype" to "application/json", "time" to time, "data" to data))
        return hooks.map { CloudEventDelivery.Delivery(it["url"] as String, it["private_key"] as String, type, json) }
    }

    private fun templateView(t: Map<String, Any?>): Map<String, Any?> {
        val keys = passes.values.filter { it["card_template_id"] == t["id"] }
        val design = t["design"] as? Map<*, *>
        val support = t["support_info"] as? Map<*, *>
        return mapOf("id" to t["id"], "name" to t["name"], "platform" to t["platform"], "use_case" to t["use_case"],
            "protocol" to t["protocol"], "created_at" to t["created_at"], "last_published_at" to t["created_at"],
            "issued_keys_count" to keys.size, "active_keys_count" to keys.count { it["state"] == "active" },
            "allowed_device_counts" to mapOf("allow_on_multiple_devices" to t["allow_on_multiple_devices"],
                "watch" to t["watch_count"], "iphone" to t["iphone_count"]),
            "support_settings" to support?.let { mapOf("url" to it["support_url"], "phone" to it["support_phone_number"], "email" to it["support_email"]) },
            "terms_settings" to support?.let { mapOf("privacy_policy_url" to it["privacy_policy_url"], "terms_and_conditions_url" to it["terms_and_conditions_url"]) },
            "style_settings" to design?.let { mapOf("background_color" to it["background_color"], "label_color" to it["label_color"], "label_secondary_color" to it["label_secondary_color"]) },
            "metadata" to t["metadata"])
    }

    private fun passView(p: Map<String, Any?>) = p + ("is_pass_ready_to_transact" to (p["state"] == "active"))

    private fun template(id: String) = templates[id] ?: throw NotFoundResponse("Unknown card template")

    private fun pass(id: String) = passes[id] ?: throw NotFoundResponse("Unknown access pass")

    private fun body(ctx: Context): Obj = mapper.readValue(ctx.body())

    private fun <T> page(ctx: Context, items: List<T>): Pair<List<T>, Map<String, Int>> {
        val page = ctx.queryParam("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val perPage = ctx.queryParam("per_page")?.toIntOrNull()?.coerceAtLeast(1) ?: DEFAULT_PER_PAGE
        return items.drop((page - 1) * perPage).take(perPage) to mapOf("current_page" to page, "per_page" to perPage,
            "total_pages" to (items.size + perPage - 1) / perPage, "total_count" to items.size)
    }

    /** Runs the change under the lock, delivers its CloudEvents outside it (so that callbacks may call back), then answers. */
    private fun respond(ctx: Context, status: Int, change: (MutableList<CloudEventDelivery.Delivery>) -> Any) {
        val out = mutableListOf<CloudEventDelivery.Delivery>()
        val result = synchronized(lock) { change(out) }
        out.forEach(delivery::deliver)
        send(ctx, status, result)
    }

    private fun send(ctx: Context, status: Int, body: Any) {
        ctx.status(status).contentType("application/json").result(mapper.writeValueAsString(body))
    }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(16)

    private companion object {
        const val DEFAULT_PER_PAGE = 20
        const val SEOS_SITE_CODE = "1"
        val UPDATE_FIELDS = setOf("employee_id", "full_name", "classification", "expiration_date", "employee_photo", "title", "file_data", "metadata")
        val DETAIL_FIELDS = setOf("id", "card_template_id", "state", "full_name", "expiration_date", "card_number", "site_code", "install_url")
        val TRANSITIONS = mapOf(
            "install" to (setOf("created", "unlinked") to "active"),
            "suspend" to (setOf("active") to "suspended"),
            "resume" to (setOf("suspended") to "active"),
            "unlink" to (setOf("active", "suspended") to "unlinked"),
            "delete" to (setOf("created", "active", "suspended", "unlinked", "inactive") to "deleted"))
        val CLOUD_EVENT_TYPES = mapOf("issue" to "ag.access_pass.issued", "install" to "ag.access_pass.activated",
            "update" to "ag.access_pass.updated", "suspend" to "ag.access_pass.suspended", "resume" to "ag.access_pass.resumed",
            "unlink" to "ag.access_pass.unlinked", "delete" to "ag.access_pass.deleted")
    }
}

/** Arguments: port, account id, secret key, and optionally a JSON file whose `card_templates` list holds the templates to create. */
fun main(args: Array<String>) {
    if (args.size !in 3..4) {
        System.err.println("Usage: <port> <accountId> <secretKey> [cardTemplatesJsonFile]")
        kotlin.system.exitProcess(2)
    }
    val server = AccessGridStandIn(args[0].toInt(), args[1], args[2]).start()
    println("AccessGrid API stand-in listening on ${server.baseUrl} for account ${args[1]}")
    if (args.size == 4) {
        val mapper = jacksonObjectMapper()
        for (node in mapper.readTree(File(args[3])).path("card_templates")) {
            val t = mapper.convertValue<Map<String, Any?>>(node)
            println("Card template ${server.createTemplate(t)}: ${t["name"]} (${t["platform"]}, ${t["protocol"]})")
        }
    }
}
