package glass.relay.bridge.diagnostics

import java.net.URI
import org.json.JSONObject

/**
 * Screenshots of the app's screens, sent beside the event stream: a PNG body
 * uploaded to [PATH] with the same Bearer token as the events.
 *
 * Shape of one delivery: a pure decider, a pure request builder, and a
 * [Pacer] that decides when the next shot is due.
 */
object ReplayShots {

    /** Largest shot sent on the LAN route. */
    const val MAX_BYTES = 2_097_152

    /** Largest shot sent on the relayed route. */
    const val MAX_RELAYED_BYTES = 380_000

    /** Minimum gap between two shots taken by the [Pacer]. */
    const val EVERY_MS = 2_000L

    /** How long a screen change settles before its shot is due. */
    const val HOLD_MS = 600L

    /** Shots the [Pacer] takes per UTC day. */
    const val PER_DAY = 300

    const val HELD_LIMIT = 20

    const val SEND_GAP_MS = 1_100L

    /** Upload path, appended to the base address. */
    const val PATH = "/v1/app/shots"

    /** Scale factors, largest first. */
    val scales: List<Float> = listOf(1.0f, 0.75f, 0.5f)

    /** Screens whose shots are always shown: the meeting cover and onboarding. */
    internal fun tested(screen: String): Boolean =
        screen == "cover.meeting" || screen.startsWith("onboarding.")

    /**
     * What may ship off the glass: shown as-is when the foreground is one of the
     * [tested] screens, the shared [BugShot] treatment everywhere else.
     */
    fun treatment(front: String?): BugShot.Treatment =
        if (front != null && tested(front)) BugShot.Treatment.Show else BugShot.treatment(front)

    /**
     * No decoder here: a picture within [maxBytes] whose first chunk is a
     * 13-byte IHDR is what reaches the wire as image/png.
     */
    fun fits(png: ByteArray, maxBytes: Int): Boolean =
        BugShot.isPicture(png, maxBytes) &&
            png.size >= 33 &&
            ((png[8].toInt() and 0xFF shl 24)
                or (png[9].toInt() and 0xFF shl 16)
                or (png[10].toInt() and 0xFF shl 8)
                or (png[11].toInt() and 0xFF)) == 13 &&
            png.copyOfRange(12, 16).contentEquals("IHDR".toByteArray(Charsets.US_ASCII))

    /**
     * The six headers. None is minted here: every one is the event's field,
     * fed in from the screen change that took the shot.
     */
    fun headers(shot: Shot): Map<String, String> = linkedMapOf(
        "Content-Type" to "image/png",
        "X-Relay-Install" to shot.change.install,
        "X-Relay-Session" to shot.change.sid,
        "X-Relay-Screen" to shot.change.screen,
        "X-Relay-At" to shot.takenAtMs.toString(),
        "X-Relay-Event" to shot.change.eid,
    )

    /**
     * Normalizes a LAN address to `scheme://host:port`, defaulting to http and
     * port 8787. Null when the address is blank, unparsable or has no host.
     */
    fun lanBase(address: String): String? {
        val trimmed = address.trim()
        if (trimmed.isEmpty()) return null
        // Without a scheme, "host:8787" would read "host" as the scheme, so http is put in front
        // first.
        val withScheme = if (!trimmed.contains("://")) "http://$trimmed" else trimmed
        val uri = runCatching { URI(withScheme) }.getOrNull() ?: return null
        // The host is null when the authority does not parse as a server name.
        val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
        // URI reports a missing port as -1; an https address without a port also gets 8787.
        val port = if (uri.port == -1) 8787 else uri.port
        return "${uri.scheme}://$host:$port"
    }

    /** The upload of one shot to [PATH] on [base], with the Bearer [token]. */
    fun request(base: String, token: String, shot: Shot): AppEventRequest =
        AppEventRequest(
            url = base.trimEnd('/') + PATH,
            headers = LinkedHashMap(headers(shot)).apply { put("Authorization", "Bearer $token") },
            body = shot.png,
            timeoutMs = 20_000,
        )

    /**
     * A 2xx is stored unless its body says `stored: false`. Anything else is a
     * refusal whose reason is the body's error and why, or the status code when
     * neither is there; no status at all is `no_answer`.
     */
    fun answer(status: Int?, body: ByteArray): Answer {
        status ?: return Answer.Refused("no_answer")
        val reply = runCatching { JSONObject(body.decodeToString()) }.getOrNull()
        return if (status in 200..299) {
            // Only a JSON boolean false means not kept; a missing field, any other value or an
            // unparsable body counts as stored.
            if (reply?.opt("stored") == false) Answer.NotKept else Answer.Stored
        } else {
            // Error comes before why, joined by a colon; fields that are not strings are left out.
            val why = listOfNotNull(reply?.opt("error") as? String, reply?.opt("why") as? String)
                .joinToString(":")
            Answer.Refused(why.ifEmpty { status.toString() })
        }
    }

    /** Outcome of one shot upload. */
    sealed class Answer {
        data object Stored : Answer()
        data object NotKept : Answer()
        data class Refused(val why: String) : Answer()
    }

    /** Both routes a shot may take, each with its size limit. */
    enum class Route(val maxBytes: Int) {
        Lan(MAX_BYTES),
        Relayed(MAX_RELAYED_BYTES),
    }

    /**
     * One shot, one event. [takenAtMs] is stamped where the shot was taken,
     * not where the bytes land.
     */
    class Shot(val change: AppEvents.ScreenChange, val png: ByteArray, val takenAtMs: Long)

    /**
     * Paces the shots: the newest screen change waits for its settle, shots
     * keep [EVERY_MS] apart, and at most [PER_DAY] are taken per UTC day.
     */
    class Pacer {
        /** The newest screen change not yet taken. */
        var waiting: AppEvents.ScreenChange? = null
            private set
        /**
         * Null until the first shot is taken, so only the settle applies to that one.
         */
        private var lastMs: Long? = null
        private var day = -1L
        private var taken = 0

        /** A shot waiting for its glass is not pending work: the newest wins. */
        fun offer(change: AppEvents.ScreenChange) {
            waiting = change
        }

        /**
         * When the waiting change may be taken: [HOLD_MS] after it, and no
         * sooner than [EVERY_MS] after the last shot. Null -> nothing to wait for.
         */
        val dueAtMs: Long?
            get() {
                val change = waiting ?: return null
                val settled = change.atMs + HOLD_MS
                // Change at 10_000 settles at 10_600; with the last shot at 9_500, the gap wins
                // and the shot is due at 11_500.
                return lastMs?.let { maxOf(settled, it + EVERY_MS) } ?: settled
            }

        /**
         * The waiting change once [the deadline][dueAtMs] has come and the daily
         * cap allows it, else null. A due change is cleared even when the cap
         * refuses it; a taken one counts toward the cap.
         */
        fun take(atMs: Long): AppEvents.ScreenChange? {
            // Before the deadline, or with nothing waiting, the change stays waiting and nothing
            // is counted.
            dueAtMs?.takeIf { atMs >= it } ?: return null
            val change = waiting ?: return null
            waiting = null
            // A new UTC day resets the count; the first take always resets, since day starts at -1
            // and non-negative times never map there.
            val now = utcDay(atMs)
            if (now != day) {
                day = now
                taken = 0
            }
            // Over the cap the change is already cleared and lastMs is left as is, so it is
            // dropped for good.
            if (taken >= PER_DAY) return null
            taken++
            lastMs = atMs
            return change
        }

        /** Drops the waiting change. */
        fun forget() {
            waiting = null
        }

        companion object {
            /** Days since the epoch, in UTC. */
            fun utcDay(ms: Long): Long = Math.floorDiv(ms, 86_400_000L)
        }
    }
}
