package glass.relay.bridge.door

import glass.relay.bridge.diagnostics.RequestEvents
import glass.relay.bridge.link.BoxEndpoint
import glass.relay.bridge.link.BoxRoute
import glass.relay.bridge.link.LinkAuth
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.RelaySocketFactory
import org.json.JSONObject

/** The phone's door into its box — the one doorway above both carriers. A surface
 *  asks `door.fetch(path)` and never learns whether bytes took an HTTP call or
 *  the relay tunnel. */
class BoxDoor(
    private val carrier: BoxCarrier,
    private val token: String,
    val relayed: Boolean,
    private val log: (String) -> Unit = {},
) {
    /** The loopback door, built on first ask and shared after. */
    private var door: LoopbackDoor? = null

    /** Latched by [close]. */
    @Volatile private var shut = false

    // Closed by close() or by a carrier failure, whichever comes first.
    fun isOpen(): Boolean = !shut && carrier.failure == null

    /** The one shared loopback door, opened on first ask and rebuilt when the
     *  previous one is no longer open. Null once this door is closed. */
    fun loopback(): LoopbackDoor? = synchronized(lock) {
        if (shut) return null
        // An open door is reused. A closed one is replaced with a new one on the same carrier.
        door?.takeIf { it.isOpen }?.let { return it }
        LoopbackDoor(carrier, token, log = log).also { door = it }
    }

    /** Issue one request with the token attached, replacing any Authorization
     *  header the caller passed. Blocks the calling thread. */
    fun fetch(
        path: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        timeoutMs: Long = 30_000,
        maxBytes: Int = 16 * 1024 * 1024,
    ): BoxResult {
        // After close, this fails without touching the carrier and begins no trace.
        if (shut) return BoxResult.Failed(DoorFailure.Ended(""))
        // The match ignores case, so any spelling of the caller's header is dropped and only the
        // door's token is sent.
        val h = headers.filterKeys { !it.equals("authorization", true) }.toMutableMap()
        h["Authorization"] = "Bearer $token"
        val trace = RequestEvents.beginBox(path, method)
        // Carries the trace id so the request can be matched to its record.
        h["X-Relay-Req"] = trace.id
        val f = try {
            carrier.fetch(method, path, h, body, timeoutMs, maxBytes)
        } catch (e: Exception) {
            trace.failed(e)
            throw e
        }
        return when (f) {
            is BoxResult.Answered -> { trace.answered(f.response.status); f }
            is BoxResult.Failed -> { trace.failed(f.failure); f }
        }
    }

    /** GET a JSON object. The result comes back beside the body, so callers can
     *  read the status; the object is null when there is no 2xx answer or the
     *  body is not JSON. */
    fun json(path: String, timeoutMs: Long = 30_000): Pair<JSONObject?, BoxResult> {
        val result = fetch(path, headers = mapOf("Accept" to "application/json"), timeoutMs = timeoutMs)
        val answered = result as? BoxResult.Answered ?: return null to result
        if (!answered.response.ok) return null to result
        val obj = try {
            // Decoded as UTF-8. A body that is a JSON array or scalar throws here and yields null.
            JSONObject(answered.response.body.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            return null to result
        }
        return obj to result
    }

    fun close() {
        // The loopback door is taken under the lock and closed outside it. A second close returns
        // early, so the carrier is closed once.
        val d: LoopbackDoor? = synchronized(lock) {
            if (shut) return
            shut = true
            door.also { door = null }
        }
        d?.close()
        carrier.close()
    }

    companion object {
        /** Choose the carrier: a relay address -> the tunnel; otherwise a direct
         *  address -> HTTP straight to the box. Null when the token is blank,
         *  no usable address is there, or the relay address has no phone marker. */
        fun open(
            config: LinkConfig,
            sockets: RelaySocketFactory,
            log: (String) -> Unit = {},
        ): BoxDoor? {
            if (config.token.isBlank()) return null
            // A relay address wins even when a direct one is also present.
            val relay = config.addresses.find { it.route == BoxRoute.Relay }
            if (relay != null) {
                // A relay address without the phone marker gives null and does not fall back to
                // direct.
                val url = tunnelUrl(relay.url) ?: return null
                // The door's own connection auth, independent of the stored pairing.
                val auth = LinkAuth("", selfSigned = true)
                val ws = sockets.open(url, auth)
                val tunnel = BoxTunnel(ws)
                tunnel.open()
                log("door: through the relay")
                return BoxDoor(tunnel, config.token, relayed = true, log)
            }
            val direct = config.addresses.find { it.route == BoxRoute.Direct } ?: return null
            val base = DirectHttp.httpBase(direct.url) ?: return null
            log("door: on this network")
            return BoxDoor(DirectHttp(base), config.token, relayed = false, log)
        }

        /** Relay phone address -> the tunnel client's p=console.v1 URL, same
         *  id/key. Null on anything that is not a phone subprotocol. */
        fun tunnelUrl(phoneUrl: String): String? {
            // Every "p=phone.v1" becomes "p=console.v1". The rest of the address is kept.
            if (!phoneUrl.contains("p=phone.v1")) return null
            return phoneUrl.replace("p=phone.v1", "p=console.v1")
        }
    }

    // Guards door, and the check-and-set of shut.
    private val lock = Any()
}
