// Stand-in: the relay server and the user's box behind it (a server that commands another machine,
// not rebuilt). It accepts the phone's socket (relay route p=phone.v1: auth, then phone.hello; or the
// direct route, token in the handshake), acks every frame, answers pairing.request, and serves the
// door's paths (tunnelled p=console.v1, and plain HTTP) from the run's data.
package glass.relay.standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class StandInRelay(port: Int, private val data: StandInData, host: String = "127.0.0.1") : NanoWSD(host, port) {

    /** Every envelope the phones sent, in order. */
    val heard: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** The last `phone.hello` payload. */
    @Volatile var hello: JsonObject? = null
        private set

    /** Phone sockets open now. */
    val phones: MutableList<Phone> = CopyOnWriteArrayList()

    /** Every door request the box was asked, as `METHOD path`. */
    val asked: MutableList<String> = CopyOnWriteArrayList()

    /** Starts listening with no read timeout: the link keeps its own time. */
    fun begin(): StandInRelay = apply { start(0, true) }

    /** Closes every phone socket from this side. */
    fun drop(code: WebSocketFrame.CloseCode, reason: String) {
        for (p in phones.toList()) try {
            p.close(code, reason, false)
        } catch (_: IOException) {
        }
    }

    override fun serve(session: IHTTPSession): Response {
        if (isWebsocketRequested(session)) {
            val p = session.parameters["p"]?.firstOrNull()
            // The direct route has no relay in front: the token rides the handshake.
            if (p == null && !bearer(session.headers["authorization"])) return refusal(401, "unauthorized")
            if (p != null && p != PHONE && p != CONSOLE) return refusal(400, "unknown protocol")
        }
        return super.serve(session)
    }

    override fun openWebSocket(handshake: IHTTPSession): WebSocket {
        val p = handshake.parameters["p"]?.firstOrNull()
        val box = handshake.parameters["id"]?.firstOrNull()
        return if (p == CONSOLE) Console(handshake, box) else Phone(handshake, relayed = p == PHONE, box = box)
    }

    /** The door over plain HTTP: the box's direct address. */
    override fun serveHttp(session: IHTTPSession): Response {
        val target = session.uri + (session.queryParameterString?.let { "?$it" } ?: "")
        val (status, body) = door(session.method.name, target, session.headers["authorization"])
        return newFixedLengthResponse(Response.Status.lookup(status) ?: Response.Status.OK, JSON, body)
    }

    private fun bearer(header: String?): Boolean = header == "Bearer ${data.boxToken}"

    /** The box's answer to one door request. */
    private fun door(method: String, target: String, authorization: String?): Pair<Int, String> {
        asked.add("$method $target")
        if (!bearer(authorization)) return 401 to """{"error":"unauthorized"}"""
        val answer = data.door(target) ?: return 404 to """{"error":"not_found"}"""
        return 200 to answer.toString()
    }

    private fun refusal(status: Int, message: String): Response =
        newFixedLengthResponse(Response.Status.lookup(status), JSON, """{"error":"$message"}""")

    /** One phone socket. */
    inner class Phone(handshake: IHTTPSession, relayed: Boolean, private val box: String?) : WebSocket(handshake) {
        private var authed = !relayed
        private var account = false

        override fun onOpen() {
            phones.add(this)
        }

        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            phones.remove(this)
        }

        override fun onPong(pong: WebSocketFrame?) {}

        override fun onException(exception: IOException?) {}

        override fun onMessage(message: WebSocketFrame) {
            val o = try {
                JsonParser.parseString(message.textPayload).asJsonObject
            } catch (e: Exception) {
                send(envelope("error", JsonObject().apply {
                    addProperty("code", "bad_envelope")
                    addProperty("message", "not an envelope")
                }))
                return
            }
            val id = o.get("id")?.takeIf { it.isJsonPrimitive }?.asString
            val type = o.get("type")?.takeIf { it.isJsonPrimitive }?.asString
            val payload = o.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            if (!authed) {
                val token = payload.get("token")?.takeIf { it.isJsonPrimitive }?.asString
                when {
                    type != "auth" -> refuse("unauthorized")
                    box != data.boxId -> refuse("box not connected to the relay")
                    token == data.boxToken -> authed = true
                    token == data.accessToken -> { authed = true; account = true }
                    else -> refuse("unauthorized: token refused")
                }
                return
            }
            heard.add(o)
            when {
                type == "pairing.request" -> send(envelope("pairing.token", JsonObject().apply {
                    addProperty("re", id)
                    addProperty("box_id", data.boxId)
                    addProperty("token", data.boxToken)
                }))
                // A socket signed in with the account's token may only claim the box.
                account -> send(envelope("error", JsonObject().apply {
                    addProperty("re", id)
                    addProperty("code", "unsupported")
                    addProperty("message", "claim the box first")
                }))
                else -> {
                    if (type == "phone.hello") hello = payload
                    send(envelope("ack", JsonObject().apply {
                        addProperty("re", id)
                        addProperty("ok", true)
                    }))
                }
            }
        }

        private fun refuse(reason: String) {
            try {
                close(WebSocketFrame.CloseCode.PolicyViolation, reason, false)
            } catch (_: IOException) {
            }
        }

        private fun envelope(type: String, payload: JsonObject): String = JsonObject().apply {
            addProperty("v", 1)
            addProperty("id", UUID.randomUUID().toString())
            addProperty("type", type)
            addProperty("at", System.currentTimeMillis())
            add("payload", payload)
        }.toString()
    }

    /** One tunnel socket: door requests in, the box's answers out, keyed exactly as the phone keys them. */
    inner class Console(handshake: IHTTPSession, private val box: String?) : WebSocket(handshake) {
        override fun onOpen() {
            if (box != data.boxId) {
                try {
                    close(WebSocketFrame.CloseCode.PolicyViolation, "box not connected to the relay", false)
                } catch (_: IOException) {
                }
            }
        }

        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {}

        override fun onPong(pong: WebSocketFrame?) {}

        override fun onException(exception: IOException?) {}

        override fun onMessage(message: WebSocketFrame) {
            val o = try {
                JsonParser.parseString(message.textPayload).asJsonObject
            } catch (e: Exception) {
                return
            }
            if (o.get("kind")?.asString != "req") return
            val id = o.get(ID)?.takeIf { it.isJsonPrimitive }?.asString ?: return
            val headers = o.getAsJsonObject("headers") ?: JsonObject()
            val authorization = headers.entrySet().firstOrNull { it.key.equals("authorization", true) }?.value?.asString
            val (status, body) = door(o.get("method")?.asString ?: "GET", o.get("path")?.asString ?: "/", authorization)
            send(JsonObject().apply {
                addProperty(ID, id)
                addProperty("kind", "head")
                addProperty("status", status)
                add("headers", JsonObject().apply { addProperty("Content-Type", JSON) })
            }.toString())
            // The body goes as it is: the phone reads data raw unless the (blank-keyed) flag is set.
            send(JsonObject().apply {
                addProperty(ID, id)
                addProperty("kind", "body")
                addProperty("data", body)
            }.toString())
            send(JsonObject().apply {
                addProperty(ID, id)
                addProperty("kind", "end")
            }.toString())
        }
    }

    companion object {
        const val PHONE = "phone.v1"
        const val CONSOLE = "console.v1"
        const val JSON = "application/json"

        /** The exchange id key, exactly as the phone's tunnel frames carry it. */
        private const val ID = ""
    }
}
