package glass.relay.bridge.diagnostics

import glass.relay.bridge.door.DoorFailure

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Random
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

/**
 * Turns one request into at most one breadcrumb — never a request log.
 *
 * It works out what shape of call it was ([RoutePattern]) and what kind of
 * host it called, as far as we can tell from the URL alone ([hostOf]).
 */
object RequestEvents {

    const val HEADER = "X-Relay-Req"

    /**
     * Whether the device currently has no network. Lets [errorWord] say
     * `offline` instead of a lower-level cause. Defaults to never offline.
     */
    @Volatile
    var offline: () -> Boolean = { false }

    fun hostOf(url: String): RoutePattern.Host? {
        val host = url
            .substringAfter("://", "")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')
            .substringBefore(':')
            .lowercase()
        if (host.isEmpty()) return null
        return when {
            // The leading dot keeps a name such as "xrelay.glass" from matching, while
            // "relay.glass" and its subdomains do.
            host == "relay.glass" || host.endsWith(".relay.glass") -> RoutePattern.Host.Relay
            host.endsWith(".supabase.co") -> RoutePattern.Host.Supabase
            host == "relay-glass-provisioner.fly.dev" -> RoutePattern.Host.Relay
            else -> null
        }
    }

    /**
     * An error decides first; otherwise a 2xx/3xx status is Ok, a 4xx is
     * Refused, and anything else (or no status at all) is Failed.
     */
    fun outcome(status: Int?, error: Throwable?): AppEventOutcome = when {
        // An error wins even when a status is also known.
        error != null ->
            if (isCancellation(error)) AppEventOutcome.Cancelled
            else if (error is SocketTimeoutException) AppEventOutcome.Timeout
            else AppEventOutcome.Failed
        // Redirects count as Ok.
        status in 200..399 -> AppEventOutcome.Ok
        status in 400..499 -> AppEventOutcome.Refused
        else -> AppEventOutcome.Failed
    }

    /**
     * A null method reads as GET. Unlisted methods collapse to "other", so the method field only
     * ever holds these few words.
     */
    fun methodWord(method: String?): String = when ((method ?: "GET").lowercase()) {
        "get" -> "get"
        "post" -> "post"
        "put" -> "put"
        "patch" -> "patch"
        "delete" -> "delete"
        "head" -> "head"
        else -> "other"
    }

    /**
     * One word for why a call failed. With [offline] set, DNS and connect
     * failures, and any other I/O failure not named here, read `offline`.
     */
    fun errorWord(error: Throwable, offline: Boolean = false): String = when {
        isCancellation(error) -> "cancelled"
        // Before the I/O catch-all below: timeouts get their own word.
        error is SocketTimeoutException -> "timeout"
        // DNS; `offline` when the device has no network.
        error is UnknownHostException -> if (offline) "offline" else "dns"
        // Before SocketException, which ConnectException extends.
        error is ConnectException -> if (offline) "offline" else "connect"
        // Ahead of the I/O catch-all, so a TLS failure is never read as offline.
        error is SSLException -> "tls"
        // Resets and other dropped connections.
        error is SocketException -> "lost"
        // Any other I/O failure while the device is offline.
        error is IOException && offline -> "offline"
        else -> "other"
    }

    /**
     * Failure words of the KIND [errorWord] returns, so the vocabulary lives in
     * this one file. The `when` is exhaustive on purpose: a door failure that
     * has no wording here must not be able to ship.
     */
    fun errorWord(failure: DoorFailure): String = when (failure) {
        DoorFailure.Asleep -> "asleep"
        DoorFailure.Crowded -> "crowded"
        is DoorFailure.Ended -> "lost"
        is DoorFailure.Refused -> "refused"
        DoorFailure.TimedOut -> "timeout"
        DoorFailure.TooLarge -> "too_large"
        DoorFailure.NoBox -> "no_box"
    }

    private fun isCancellation(error: Throwable) =
        error is CancellationException

    /**
     * nanoTime is monotonic and only meaningful as a difference, so durations are unaffected by
     * wall-clock changes.
     */
    private fun monoMs(): Long = System.nanoTime() / 1_000_000

    /**
     * Starts a trace for a call to a known host ([hostOf]); any other host
     * gets no trace and null comes back.
     */
    fun begin(
        url: String,
        method: String?,
        repeats: Boolean = false,
        events: AppEvents = AppEvents.shared,
        clock: () -> Long = ::monoMs,
    ): Trace? {
        val host = hostOf(url) ?: return null
        return Trace(RoutePattern.id(url, host), host, methodWord(method), repeats, events, clock)
    }

    /**
     * A call's tag: 8 hex digits from [random].
     */
    fun newId(random: Random = SecureRandom()): String =
        "%08x".format(random.nextInt())

    /**
     * Like [begin], but a call to a loopback host (one of [loopback]) is
     * traced as a box call, keyed by its path.
     */
    fun beginAny(
        url: String,
        method: String?,
        events: AppEvents = AppEvents.shared,
        clock: () -> Long = ::monoMs,
    ): Trace? {
        // Known hosts take precedence and keep begin's non-folding behaviour.
        begin(url, method, false, events, clock)?.let { return it }
        val authority = url.substringAfter("://", "")
            .substringBefore('/')
            .substringBefore('?')
        // An IPv6 literal keeps its brackets: its colons are not a port.
        val host = (if (authority.startsWith("[")) authority.substringBefore(']') + "]" else authority.substringBefore(':'))
            .lowercase()
        if (host !in loopback) return null
        // The box path: everything after the authority, without query or fragment.
        val box = url.substringAfter("://").substringAfter('/', "")
            .substringBefore('?')
            .substringBefore('#')
        return beginBox("/$box", method, events = events, clock = clock)
    }

    /**
     * Brackets stay on "[::1]" because the host parsing above keeps them.
     */
    private val loopback = setOf("127.0.0.1", "localhost", "[::1]")

    /**
     * A call to a BOX. Always traced; `repeats = true` by default, so
     * repeated successes of one route fold into one event per window.
     */
    fun beginBox(
        path: String,
        method: String?,
        repeats: Boolean = true,
        events: AppEvents = AppEvents.shared,
        clock: () -> Long = ::monoMs,
    ): Trace = Trace(
        RoutePattern.id(path, RoutePattern.Host.Box), RoutePattern.Host.Box,
        methodWord(method), repeats, events, clock,
    )

    private fun record(
        route: String,
        host: RoutePattern.Host,
        method: String,
        status: Int?,
        ms: Long,
        error: Throwable?,
        word: String?,
        failure: DoorFailure?,
        repeats: Boolean,
        events: AppEvents,
        clock: () -> Long,
        id: String,
    ) {
        // A door failure is never Ok: a timed-out door is a Timeout, any
        // other failure Failed.
        val outcome = failure?.let {
            if (it == DoorFailure.TimedOut) AppEventOutcome.Timeout else AppEventOutcome.Failed
        } ?: outcome(status, error)
        // Only host, method, status and error word go in, never the URL, so a request leaves a
        // breadcrumb, not a log line.
        val fields = buildMap<String, AppEventValue> {
            put("host", AppEventValue.Id(host.wire))
            put("method", AppEventValue.Id(method))
            status?.let { put("status", AppEventValue.count(it)) }
            word?.let { put("err", AppEventValue.Id(it)) }
        }
        // The clock is injectable, so a negative difference is clamped to 0.
        val requestMs = maxOf(0L, ms)
        // Non-folding traces and every non-Ok result are reported at once. Only Ok results of
        // repeating traces are folded.
        if (!repeats || outcome != AppEventOutcome.Ok) {
            events.record(
                AppEventKind.Req, name = route, outcome = outcome, ms = requestMs,
                // Only a call that did not end Ok keeps its correlation id.
                fid = if (outcome == AppEventOutcome.Ok) null else id,
                fields = fields,
            )
            return
        }
        // Repeated successes are folded into one event per window.
        repeated.count("${host.wire} $route", clock(), route, fields, requestMs)
            ?.let { (n, slowest) ->
                events.record(
                    AppEventKind.Req, name = route, outcome = outcome, ms = slowest, fid = null,
                    fields = fields + ("n" to AppEventValue.count(n)),
                )
            }
    }

    /**
     * Reports every repeated success still held back, then forgets them.
     */
    fun sayRepeats(events: AppEvents = AppEvents.shared) = repeated.drain().forEach { kept ->
        events.record(
            AppEventKind.Req, name = kept.route, outcome = AppEventOutcome.Ok, ms = kept.slowest,
            fields = kept.fields + ("n" to AppEventValue.count(kept.n)),
        )
    }

    /** Tests only. */
    internal fun forgetRepeatsForTests() {
        // Held counts are dropped without being reported.
        repeated.drain()
    }

    /**
     * How long successes of one route are folded into a single event.
     */
    const val REPEAT_WINDOW_MS = 60_000L

    /**
     * Shared by every trace, with one window per "host route" key.
     */
    private val repeated = Repeats(REPEAT_WINDOW_MS)

    /**
     * One request. Reports at most once: whichever of [answered]/[failed]
     * comes first wins, later calls do nothing.
     */
    class Trace internal constructor(
        private val route: String,
        private val host: RoutePattern.Host,
        private val method: String,
        private val repeats: Boolean,
        private val events: AppEvents,
        private val clock: () -> Long,
    ) {
        // Duration runs from construction of the trace to the first finish.
        private val startedAt = clock()
        private var done = false

        /** Correlation id from [newId], recorded only for calls that did not end Ok. */
        val id: String = newId()

        fun answered(status: Int) = finish(status, null, null, null)
        // Offline is sampled at failure time, not at start.
        fun failed(error: Throwable) = finish(null, error, errorWord(error, offline()), null)

        /** The box's own words — see [errorWord] — and the OUTCOME they imply:
         * a timed-out door reports Timeout, any other failure Failed. */
        fun failed(failure: DoorFailure) =
            finish(null, null, errorWord(failure), failure)

        private fun finish(status: Int?, error: Throwable?, word: String?, failure: DoorFailure?) {
            // Check and set happen under one lock, so concurrent answered/failed calls report
            // once. record runs outside the lock.
            synchronized(this) { if (done) return; done = true }
            record(route, host, method, status, clock() - startedAt, error, word, failure,
                repeats, events, clock, id)
        }
    }

    /**
     * Folds repeated successes of one key into one event per window.
     */
    internal class Repeats(private val windowMs: Long) {
        private val lock = Any()
        private val seen = mutableMapOf<String, Kept>()

        fun count(
            key: String,
            now: Long,
            route: String,
            fields: Map<String, AppEventValue>,
            ms: Long,
        ): Pair<Int, Long>? = synchronized(lock) {
            // With a 60 s window: a first call at 0 s reports n=1. Calls at 10 s and 30 s are
            // held. A call at 61 s reports n=3 with the slowest of those three, then opens a fresh
            // window at 61 s with n=0.
            val kept = seen[key]
            if (kept != null) {
                kept.n += 1
                kept.slowest = maxOf(kept.slowest, ms)
                // LAST-WINS: the fields of the latest call describe the sweep.
                kept.fields = fields
                // Still inside the window, so the call is only counted.
                if (now - kept.saidAt < windowMs) return null
                // The call that closed the window is in the returned n, so the new entry starts at
                // zero.
                seen[key] = Kept(route, fields, now, 0, 0L)
                return kept.n to kept.slowest
            }
            // The call that opens a window is reported itself; the new entry
            // counts only the calls after it.
            seen[key] = Kept(route, fields, now, 0, 0L)
            return 1 to ms
        }

        fun drain(): List<Kept> = synchronized(lock) {
            // An entry with n=0 has nothing unreported, because its opening call was already sent.
            val out = seen.values.filter { it.n > 0 }
            seen.clear()
            out
        }

        class Kept(
            val route: String,
            var fields: Map<String, AppEventValue>,
            val saidAt: Long,
            var n: Int,
            var slowest: Long,
        )
    }
}
