// Stand-in: the HTTP services the app calls (ledger, sign-in, redeem, box status, pairing, billing,
// credits, telemetry, updates, AI reports, the company phone line, account deletion). Plain answers from the run's data so the app's code can run; not the
// real services; the ledger keeps the AI reports filed with it and the account's own number, and answers the run's credits for the account. Billing always answers unpaid; sign-in signs in only the run's account and code.
// The line service sells, releases, calls from and screens the account's one line, from the run's free numbers.
// The box directory lists the account's box once it has one (from the start, or once its order or serial redeemed);
// redeem answers the order the run's data gives the lookup and redeems only the data's serial; the install line
// is said sent to the account's address; the account's home is kept as chosen (`op: home`) and echoed.
// The box status answers the account's box: ready once it is listed, before that the state the run's data names
// (`account.box_state`, building unless it says so), with since when (ISO-8601 with its offset).
// The update feeds publish the run's `update` and serve the APK file it names; the app-events service keeps the
// events and bug-report pictures it is sent while the run's `store` is on, and answers with that `store`.
// A deleted account's token opens nothing after; the address signing in again signs a new account up (a new id and
// tokens, and no box, redeemed serial, chosen home, own number or line kept from the deleted one). The account's id,
// tokens and deletion are kept on the run's data, where the stand-in relay reads them too.
package glass.relay.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInServices(port: Int, private val data: StandInData, host: String = "127.0.0.1") : NanoHTTPD(host, port) {

    fun begin(): StandInServices = apply { start(SOCKET_READ_TIMEOUT, true) }

    /** The AI reports filed with the ledger, as it keeps them. */
    val reports: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** The account's own number, as the last `set_my_number` gave it; the run's until one is saved. */
    @Volatile var ownerPhone: String? = data.ownerPhone

    /** The account's company line as `box_lines` holds it (null: no row yet), and the numbers still free to buy. */
    @Volatile var line: JsonObject? = data.lineRow?.deepCopy()
    val freeNumbers: MutableList<String> = CopyOnWriteArrayList(data.lineNumbers)

    /** The calls the line knows (placed from it or screened), and the decision taken on each one decided. */
    val calls: MutableList<String> = CopyOnWriteArrayList(data.screenedCalls)
    val decided: MutableMap<String, String> = ConcurrentHashMap()

    /** Whether the account's glasses were redeemed (its order found, or its serial typed); its box is listed from then. */
    @Volatile var redeemed = false

    /** Since when the account's box is in the state the box status answers: the run's start, a new account's sign-up, or its redemption. */
    @Volatile private var statusSince: OffsetDateTime = OffsetDateTime.now()

    /** Whether the account has its box from the start: the run's, until a new account is signed up. */
    @Volatile var hasBox = data.hasBox

    /** The account's home as the redeem service keeps it: the data's serial's until one is chosen (`op: home`). */
    @Volatile var home: String? = data.redeemHome

    /** The app events the service stored, and the bug-report pictures (with the event each is for). */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()
    val shots: MutableList<Shot> = CopyOnWriteArrayList()

    class Shot(val event: String?, val png: ByteArray)

    override fun serve(session: IHTTPSession): Response {
        if (session.uri == "/api/app-events/shot") return shot(session)
        data.update?.let { update -> updates(session.uri, update)?.let { return it } }
        val body = readBody(session)
        val signedIn = !data.deleted && session.headers["authorization"] == "Bearer ${data.accessToken}"
        val path = session.uri
        return when {
            path == "/api/signin" -> signIn(body)
            path == "/auth/v1/token" ->
                if (body.text("refresh_token") == data.refreshToken) json(200, session()) else json(400, error("invalid_grant"))
            !signedIn && path != "/api/app-consent" && path != "/api/app-events" && !path.endsWith(".json") ->
                json(401, error("unauthorized"))
            path == "/auth/v1/user" -> json(200, user())
            path == "/rest/v1/boxes" -> json(200, JsonArray().apply {
                if (hasBox || redeemed) add(JsonObject().apply {
                    addProperty("box_id", data.boxId)
                    addProperty("relay_url", "wss://${data.relayHost}")
                    addProperty("owner_phone", ownerPhone)
                })
            })
            path == "/rest/v1/ai_reports" -> {
                reports.add(body)
                plain(201, "")
            }
            path == "/rest/v1/rpc/set_my_number" -> {
                ownerPhone = body.text("p_phone")
                plain(200, "")
            }
            path == "/rest/v1/box_lines" -> json(200, JsonArray().apply { line?.let { add(it.deepCopy()) } })
            path == "/rest/v1/rpc/set_my_line" -> json(200, JsonPrimitive(setLine(body)))
            path.startsWith("/api/line/") -> lineRoute(path.removePrefix("/api/line/"), body)?.let { json(200, it) }
                ?: json(404, error("not_found"))
            path.startsWith("/rest/v1/rpc/") -> plain(200, "true")
            path == "/v1/pairing" -> json(200, JsonObject().apply {
                addProperty("box_id", data.boxId)
                addProperty("token", data.boxToken)
                addProperty("relay_url", "wss://${data.relayHost}")
            })
            // Unpaid, always; there is no subscription to manage.
            path == "/api/billing" ->
                if (body.text("op") == "portal") json(409, error("no_subscription"))
                else json(200, JsonObject().apply { addProperty("subscribed", false) })
            // The account's balance and movements as the run gives them; zero when it gives none.
            path == "/api/account-summary" -> json(200, JsonObject().apply {
                addProperty("spendable", 0)
                addProperty("granted", 0)
                addProperty("purchased", 0)
                add("events", JsonArray())
                data.credits?.entrySet()?.forEach { (key, value) -> add(key, value.deepCopy()) }
            })
            path == "/api/account-delete" && session.method == Method.DELETE -> {
                data.deleted = true
                json(200, JsonObject().apply {
                    addProperty("deleted", true)
                    addProperty("box_torn_down", true)
                })
            }
            path == "/api/redeem" -> redeem(body)
            path == "/api/box-status" -> json(200, JsonObject().apply {
                addProperty("state", if (hasBox || redeemed) "ready" else data.boxState)
                addProperty("since", statusSince.toString())
            })
            path == "/api/computer-link" -> json(200, JsonObject().apply {
                addProperty("status", "sent")
                addProperty("to", data.email)
            })
            path == "/api/app-consent" -> json(200, JsonObject().apply {
                addProperty("activity", body.bool("activity"))
                addProperty("conversations", body.bool("conversations"))
            })
            path == "/api/app-events" -> json(200, JsonObject().apply {
                if (data.eventsStore == "on") body.getAsJsonArray("events")?.forEach { if (it.isJsonObject) events.add(it.asJsonObject) }
                addProperty("store", data.eventsStore)
                addProperty("accepted", body.getAsJsonArray("events")?.size() ?: 0)
                addProperty("refused", 0)
            })
            else -> json(404, error("not_found"))
        }
    }

    /** `set_my_line`: each argument given (not null) changes its column; the row is made when there is none. */
    @Synchronized private fun setLine(body: JsonObject): String {
        val row = line?.deepCopy() ?: JsonObject()
        for (column in listOf("record_calls", "contacts_ring", "display_name", "language")) {
            body.get("p_$column")?.takeUnless { it.isJsonNull }?.let { row.add(column, it) }
        }
        line = row
        return "ok"
    }

    /** One `/api/line/` route, answered in the line service's states; null for a route it has not. */
    @Synchronized private fun lineRoute(action: String, body: JsonObject): JsonObject? {
        val number = line?.text("number")?.takeIf { it.isNotEmpty() }
        fun state(state: String) = JsonObject().apply { addProperty("state", state) }
        return when (action) {
            "buy" -> when {
                ownerPhone.isNullOrEmpty() -> state("no_owner_phone")
                number != null -> state("has_number")
                freeNumbers.isEmpty() -> state("none_available")
                else -> {
                    val bought = freeNumbers.removeAt(0)
                    line = (line?.deepCopy() ?: JsonObject()).apply {
                        addProperty("number", bought)
                        addProperty("bought_at", Instant.now().toString())
                    }
                    state("ok").apply { addProperty("number", bought) }
                }
            }
            "release" -> if (number == null) state("no_number") else {
                line = line?.deepCopy()?.apply { remove("number"); remove("bought_at") }
                freeNumbers.add(number)
                state("ok")
            }
            // The number to call rides under the request's own (blank) key.
            "call" -> when {
                number == null -> state("no_number")
                body.text("").isNullOrBlank() -> state("bad_number")
                else -> {
                    val sid = "CA" + UUID.randomUUID().toString().replace("-", "")
                    calls.add(sid)
                    state("ok").apply { addProperty("call_sid", sid) }
                }
            }
            "decide" -> {
                val sid = body.text("call_sid")
                when {
                    sid == null || sid !in calls -> state("no_call")
                    decided.putIfAbsent(sid, body.text("decision").orEmpty()) != null -> state("already")
                    else -> state("ok")
                }
            }
            else -> null
        }
    }

    /** A bug report's picture: kept while the run's `store` is on. */
    private fun shot(session: IHTTPSession): Response {
        val png = readBytes(session)
        if (data.eventsStore == "on") shots.add(Shot(session.headers["x-relay-event"], png))
        return json(200, JsonObject().apply { addProperty("store", data.eventsStore) })
    }

    /** The update feeds (`downloads.json` for the APK channel, `apps.json` for the notice) and the APK they name. */
    private fun updates(path: String, update: JsonObject): Response? {
        val apk = File(update.get("apk").asString)
        val versionCode = update.get("versionCode").asInt
        return when (path) {
            "/downloads.json" -> json(200, JsonObject().apply {
                add("latest", JsonObject().apply {
                    add("android", JsonObject().apply {
                        addProperty("version", update.get("version").asString)
                        addProperty("versionCode", versionCode)
                        addProperty("url", update.get("url").asString)
                        addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
                    })
                })
            })
            "/storage/v1/object/public/downloads/apps.json" ->
                json(200, JsonObject().apply { add("android", JsonObject().apply { addProperty("versionCode", versionCode) }) })
            URI(update.get("url").asString).path ->
                newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive", apk.inputStream(), apk.length())
            else -> null
        }
    }

    private fun signIn(body: JsonObject): Response {
        if (body.text("email") != data.email) return json(400, error("address_refused"))
        val code = body.text("code") ?: return json(200, JsonObject())
        if (code != data.code) return json(400, error("bad_code"))
        // After a delete the address signs a new account up: nothing of the deleted one's is kept.
        if (data.deleted) {
            data.userId = UUID.randomUUID().toString()
            data.deleted = false; hasBox = false; redeemed = false; home = data.redeemHome; ownerPhone = null; line = null
            statusSince = OffsetDateTime.now()
        }
        return json(200, session())
    }

    /** A lookup of the account's order, or a typed serial: a receipt for the data's order or serial, else why not. */
    private fun redeem(body: JsonObject): Response {
        // The install line goes to the account's address (no mail leaves this machine).
        if (body.text("op") == "install_command") return json(200, JsonObject().apply {
            addProperty("ok", true)
            addProperty("sent_to", data.email)
        })
        // A chosen home is kept for the account and echoed.
        if (body.text("op") == "home") {
            home = body.text("home")
            return json(200, JsonObject().apply { addProperty("home", home) })
        }
        val fromOrder = body.text("op") == "from_order"
        val order = data.order
        val serial = (if (fromOrder) order?.text("serial") else body.text("serial")?.takeIf { it == data.serial })
            ?: return json(404, error(if (fromOrder) "no_order" else "unknown_serial"))
        val receipt = JsonObject().apply {
            addProperty("serial", serial)
            addProperty("redeemed_at", OffsetDateTime.now().toString())
            addProperty("already", redeemed)
            (if (fromOrder) order?.text("home") else home)?.let { addProperty("home", it) }
            if (fromOrder) listOf("phone", "name").forEach { key -> order?.text(key)?.let { addProperty(key, it) } }
        }
        if (!hasBox && !redeemed) statusSince = OffsetDateTime.now()
        redeemed = true
        return json(200, receipt)
    }

    private fun user() = JsonObject().apply {
        addProperty("id", data.userId)
        addProperty("email", data.email)
    }

    private fun session() = JsonObject().apply {
        addProperty("access_token", data.accessToken)
        addProperty("refresh_token", data.refreshToken)
        addProperty("expires_in", 3600)
        add("user", user())
    }

    private fun error(code: String) = JsonObject().apply { addProperty("error", code) }

    private fun JsonObject.text(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.bool(name: String): Boolean = get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    private fun readBody(session: IHTTPSession): JsonObject = try {
        JsonParser.parseString(String(readBytes(session), Charsets.UTF_8)).asJsonObject
    } catch (e: Exception) {
        JsonObject()
    }

    private fun readBytes(session: IHTTPSession): ByteArray {
        val length = session.headers["content-length"]?.toIntOrNull() ?: return ByteArray(0)
        val bytes = ByteArray(length)
        var at = 0
        while (at < length) {
            val n = session.inputStream.read(bytes, at, length - at)
            if (n < 0) break
            at += n
        }
        return bytes.copyOf(at)
    }

    private fun json(status: Int, body: Any): Response =
        newFixedLengthResponse(Response.Status.lookup(status) ?: Response.Status.OK, "application/json", body.toString())

    private fun plain(status: Int, body: String): Response =
        newFixedLengthResponse(Response.Status.lookup(status) ?: Response.Status.OK, "application/json", body)
}
