// Stand-in: the HTTP services the app calls (ledger, sign-in, redeem, box status, pairing, billing,
// credits, telemetry, updates, AI reports, account deletion). Plain answers from the run's data so the app's code can run; not the
// real services; the ledger keeps the AI reports filed with it and the account's own number. Billing always answers unpaid; sign-in signs in only the run's account and code.
// A deleted account's token opens nothing after.
package glass.relay.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.CopyOnWriteArrayList

class StandInServices(port: Int, private val data: StandInData, host: String = "127.0.0.1") : NanoHTTPD(host, port) {

    fun begin(): StandInServices = apply { start(SOCKET_READ_TIMEOUT, true) }

    /** The AI reports filed with the ledger, as it keeps them. */
    val reports: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** The account's own number, as the last `set_my_number` gave it; null until one is saved. */
    @Volatile var ownerPhone: String? = null

    /** Set once the account was deleted through `/api/account-delete`. */
    @Volatile var deleted = false

    override fun serve(session: IHTTPSession): Response {
        val body = readBody(session)
        val signedIn = !deleted && session.headers["authorization"] == "Bearer ${data.accessToken}"
        val path = session.uri
        return when {
            path == "/api/signin" -> signIn(body)
            path == "/auth/v1/token" ->
                if (body.text("refresh_token") == data.refreshToken) json(200, session()) else json(400, error("invalid_grant"))
            !signedIn && path != "/api/app-consent" && path != "/api/app-events" && !path.endsWith(".json") ->
                json(401, error("unauthorized"))
            path == "/auth/v1/user" -> json(200, user())
            path == "/rest/v1/boxes" -> json(200, JsonArray().apply {
                add(JsonObject().apply {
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
            path == "/api/account-summary" -> json(200, JsonObject().apply {
                addProperty("spendable", 0)
                addProperty("granted", 0)
                addProperty("purchased", 0)
                add("events", JsonArray())
            })
            path == "/api/account-delete" && session.method == Method.DELETE -> {
                deleted = true
                json(200, JsonObject().apply {
                    addProperty("deleted", true)
                    addProperty("box_torn_down", true)
                })
            }
            path == "/api/redeem" -> json(404, error("unknown_serial"))
            path == "/api/box-status" -> json(200, JsonObject().apply {
                addProperty("state", "ready")
                addProperty("since", System.currentTimeMillis())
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
                addProperty("accepted", body.getAsJsonArray("events")?.size() ?: 0)
                addProperty("refused", 0)
            })
            else -> json(404, error("not_found"))
        }
    }

    private fun signIn(body: JsonObject): Response {
        if (body.text("email") != data.email) return json(400, error("address_refused"))
        val code = body.text("code") ?: return json(200, JsonObject())
        return if (code == data.code) json(200, session()) else json(400, error("bad_code"))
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

    private fun readBody(session: IHTTPSession): JsonObject {
        val length = session.headers["content-length"]?.toIntOrNull() ?: return JsonObject()
        val bytes = ByteArray(length)
        var at = 0
        while (at < length) {
            val n = session.inputStream.read(bytes, at, length - at)
            if (n < 0) break
            at += n
        }
        return try {
            JsonParser.parseString(String(bytes, 0, at, Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            JsonObject()
        }
    }

    private fun json(status: Int, body: Any): Response =
        newFixedLengthResponse(Response.Status.lookup(status) ?: Response.Status.OK, "application/json", body.toString())

    private fun plain(status: Int, body: String): Response =
        newFixedLengthResponse(Response.Status.lookup(status) ?: Response.Status.OK, "application/json", body)
}
