/*
 * Uploads queued diagnostic events from an AppEventStore to one endpoint, one batch per call and
 * one call at a time. upload() claims the busy flag and checks the trigger, foreground state and
 * several wall-clock windows under the `state` lock. It then gets a credential, picks a batch with
 * choose() and sends it with send(). send() maps the HTTP status and parsed Answer to an Outcome
 * and updates the shared timing fields through succeeded() or failed(). Every timing field is
 * wall-clock milliseconds guarded by `state`, and deadlines passed by callers are compared against
 * the monotonic clock.
 */
package glass.relay.bridge.diagnostics

import java.io.ByteArrayOutputStream
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/** Moves queued diagnostics to Relay. */
class AppEventUploader(
    /** Upload URL. */
    val endpoint: String,
    /** App, build, OS, and device values added to uploads. */
    val envelope: AppEventUploader.Envelope,
    private val store: AppEventStore,
    private val transport: AppEventTransport,
    /** Credential used to upload diagnostics. */
    private val auth: suspend () -> AppEventAuth,
    /** Credential used after the server rejects the current one. */
    private val refresh: suspend () -> AppEventAuth,
    /** Whether the app is in the foreground. */
    private val isForeground: () -> Boolean,
    /** Clock source used for retry and upload timing. */
    private val clock: TelemetryClock,
    private val host: AppEventUploaderHost?,
    private val requests: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * App, build, OS, and device values added to uploads.
     */
    class Envelope(
        val platform: AppEventPlatform,
        app: String,
        build: String,
        os: String,
        device: String,
    ) {
        /**
         * Each value that AppEventRules rejects is replaced by a fixed fallback, "0" for versions
         * and "unknown" for system identifiers, so the request head is always filled.
         */
        val app: String = if (AppEventRules.isAppVersion(app)) app else "0"
        val build: String = if (AppEventRules.isBuild(build)) build else "0"
        val os: String = if (AppEventRules.isSystemIdentifier(os)) os else "unknown"
        val device: String = if (AppEventRules.isSystemIdentifier(device)) device else "unknown"
    }

    /** Why an upload attempt ran. */
    enum class Trigger { Launch, Tick, Pending, Network, Urgent, Background, Work }

    /**
     * Result of one upload attempt.
     */
    sealed class Outcome {
        /** Another upload is already in progress. */
        data object Busy : Outcome()

        /** Upload may not run outside the foreground. */
        data object NotInForeground : Outcome()

        /** `untilMs` - wall-clock time when the next upload may run. */
        data class Waiting(val untilMs: Long) : Outcome()

        /** Server stored the batch; accepted and refused counts. */
        data class Stored(val accepted: Int, val refused: Int) : Outcome()

        /** Server asked the client to hold the batch. */
        data object Held : Outcome()

        /** Batch was rejected and dropped. */
        data class Dropped(val count: Int) : Outcome()

        /** Credential was rejected by the server. */
        data object Unauthorized : Outcome()

        /** Server asked the client to slow down. */
        data object SlowDown : Outcome()

        /** Server turned uploads off; stored events were erased. */
        data object Off : Outcome()

        /** Nothing needed to upload. */
        data object Nothing : Outcome()

        /** Deadline passed before the upload could run. */
        data object Late : Outcome()

        /** Upload failed or received an unusable server answer. */
        data object Failed : Outcome()

        /** Upload was cancelled. */
        data object Cancelled : Outcome()

        /** Host no longer has a current install. */
        data object Stopped : Outcome()
    }

    /**
     * Parsed server reply; an unparsable body yields an Answer with a null store, which send()
     * treats as a failure under a 2xx status.
     */
    class Answer(
        val store: String?,
        val accepted: Int,
        val refused: Int,
        val flushMs: Long?,
        val retryMs: Long?,
        val shots: Boolean = false,
        val version: Int? = null,
        val why: String? = null,
        val refusedItems: List<Pair<Int, String?>> = emptyList(),
    ) {
        companion object {
            /** Parses the server JSON answer. */
            fun of(body: ByteArray): Answer {
                // Any decode or JSON error is swallowed here and becomes the empty Answer rather
                // than an exception.
                val json = runCatching { JSONObject(body.decodeToString()) }.getOrNull() ?: return Answer(null, 0, 0, null, null)
                // refused is the length of the "refused" array, not a number field. A negative
                // retry_ms is discarded, v is kept only in 1..1000, and shots is true only for a
                // JSON boolean true.
                return Answer(
                    store = when (val s = json.opt("store")) {
                        is String -> s
                        else -> null
                    },
                    accepted = AppEventRules.integer(json.opt("accepted"))?.toInt() ?: 0,
                    refused = (json.opt("refused") as? JSONArray)?.length() ?: 0,
                    flushMs = AppEventRules.integer(json.opt("flush_ms")),
                    retryMs = AppEventRules.integer(json.opt("retry_ms"))?.takeIf { it >= 0 },
                    shots = json.opt("shots") == true,
                    version = AppEventRules.integer(json.opt("v"))?.toInt()?.takeIf { it in 1..1000 },
                    why = (json.opt("why") as? String)?.takeIf(AppEventRules::isIdentifier),
                    refusedItems = (json.opt("refused") as? JSONArray)?.let { array ->
                        buildList {
                            for (i in 0 until array.length()) {
                                val item = array.optJSONObject(i)
                                // Entries that are not objects or lack a usable "i" get index -1,
                                // which sayRefused turns into an unknown kind through getOrNull.
                                val index = item?.let { AppEventRules.integer(it.opt("i")) }?.toInt() ?: -1
                                add(index to (item?.opt("why") as? String)?.takeIf(AppEventRules::isIdentifier))
                            }
                        }
                    } ?: emptyList(),
                )
            }
        }
    }

    /**
     * Current backoff step; 0 means no backoff. failed() doubles it from FIRST_BACKOFF_MS up to
     * MAX_BACKOFF_MS.
     */
    private var backoffMs = 0L
    /**
     * End of the jittered backoff window; Background and Work triggers check it instead of the
     * foreground rules.
     */
    private var failedUntil = 0L
    /**
     * Until this time choose() skips epochs that would be sent without a token; set when the
     * server answers "hold".
     */
    private var holdUntil = 0L
    /**
     * Set only by a 429 response and checked for every trigger.
     */
    private var slowDownUntil = 0L
    /**
     * Spacing gate: each attempt pushes it to at least FLOOR_MS ahead.
     */
    private var nextAllowedAt = 0L
    /**
     * Allows only one Background upload until cameToForeground() clears it.
     */
    private var backgroundUsed = false
    /**
     * While set, nextTickMs() may return less than intervalMs so an urgent upload is retried soon.
     */
    private var urgentWaiting = false
    private var failedOnNetwork = false
    /**
     * Single-flight flag; upload() sets it with compareAndSet inside the lock, and waitUntilIdle()
     * suspends on it.
     */
    private val busy = MutableStateFlow(false)
    private val state = Any()
    /**
     * Installs whose held batches may be sent ahead of queued ones, added after an authenticated
     * "on" answer.
     */
    private val releasedHeld = HashSet<String>()
    /**
     * Kind and length of the current run of failures, reported through uploaderRecovered on the
     * next success.
     */
    private var streakKind: String? = null
    private var streakN = 0
    /**
     * In-flight transport call, kept so cancelRunning() can reach it from another thread.
     */
    private var running: Deferred<AppEventResponse>? = null
    /**
     * Start of the failure streak's duration; set by the last success or by the first failure when
     * there was none.
     */
    private var lastOkAt: Long? = null
    private var lastAttemptAt: Long? = null
    private var health = Health()

    /** Upload interval, 15 seconds to 10 minutes. */
    @Volatile
    var intervalMs = FLOOR_MS
        /**
         * Changed only from the server's flush_ms, clamped to FLOOR_MS..MAX_FLUSH_MS.
         */
        private set

    /** Returns activity counters and resets them. Thread-safe. */
    fun takeHealth(): Health = synchronized(state) {
        // Read and replaced under one lock so no count is lost between taking it and resetting it.
        val value = health
        health = Health()
        value
    }

    /** Allows one more background-triggered upload. */
    fun cameToForeground() = synchronized(state) { backgroundUsed = false }

    /** Clears network backoff after connectivity returns. */
    fun networkReturned(): Boolean = synchronized(state) {
        // Does nothing unless the last failure was a network one and backoff is active. Otherwise
        // it keeps the spacing rule, so lastAttemptAt 100_000 gives nextAllowedAt 115_000.
        if (!failedOnNetwork || backoffMs <= 0L) return false
        backoffMs = 0
        failedUntil = 0
        failedOnNetwork = false
        nextAllowedAt = (lastAttemptAt ?: 0) + FLOOR_MS
        true
    }

    /** Stops the running upload request. */
    fun cancelRunning() {
        // The job is read under the lock but cancelled outside it; send() observes the
        // cancellation and clears `running` itself.
        val job = synchronized(state) { running }
        job?.cancel()
    }

    /**
     * Returns the delay until the next tick.
     */
    fun nextTickMs(): Long = synchronized(state) {
        // For urgent waits the delay is the remaining gate time, at least 1 s and at most
        // intervalMs. A gate 4_000 ms away gives 4_000, and a gate already past gives 1_000.
        if (!urgentWaiting) return intervalMs
        val wait = maxOf(nextAllowedAt, slowDownUntil) - clock.wallMs()
        minOf(intervalMs, wait.coerceAtLeast(1_000))
    }

    /** Earliest wall-clock time in milliseconds when the next upload may run. */
    val nextUploadAt: Long
        get() = synchronized(state) { maxOf(nextAllowedAt, slowDownUntil) }

    /** Current failed-upload backoff delay. */
    val backoffStepMs: Long
        get() = synchronized(state) { backoffMs }

    // True while an upload is running.
    val isBusy: Boolean get() = busy.value

    /**
     * Returns at once when no upload is running.
     */
    suspend fun waitUntilIdle() {
        busy.first { !it }
    }

    /** Uploads one batch. Only one upload runs at a time. */
    suspend fun upload(trigger: Trigger, deadline: Long? = null): Outcome {
        // Marked before any gating, so even a refused urgent upload shortens later ticks.
        if (trigger == Trigger.Urgent) synchronized(state) { urgentWaiting = true }
        if (trigger == Trigger.Background) {
            // Test-and-set in one lock, so of two Background calls before cameToForeground() only
            // the first proceeds.
            val used = synchronized(state) { val used = backgroundUsed; backgroundUsed = true; used }
            if (used) return Outcome.NotInForeground
            // Background waits for a running upload instead of returning Busy, then gives up if
            // its monotonic deadline has passed.
            waitUntilIdle()
            if (deadline != null && clock.monoMs() >= deadline) return Outcome.Late
        }
        val now = clock.wallMs()
        // Background and Work triggers are treated as foreground.
        val inFg = trigger in listOf(Trigger.Background, Trigger.Work) || isForeground()
        synchronized(state) {
            // From here on, every return must clear busy. The refusal path does it directly and
            // the try/finally below covers the rest.
            if (!busy.compareAndSet(false, true)) return Outcome.Busy
            // Background checks only backoff, Work checks backoff and spacing, and other triggers
            // need the foreground and the spacing gate. The 429 window below applies to all of
            // them.
            var refusal: Outcome? = when {
                trigger == Trigger.Background -> if (now < failedUntil) Outcome.Waiting(failedUntil) else null
                trigger == Trigger.Work -> if (now < maxOf(nextAllowedAt, failedUntil))
                    Outcome.Waiting(maxOf(nextAllowedAt, failedUntil)) else null
                !inFg -> Outcome.NotInForeground
                now < nextAllowedAt -> Outcome.Waiting(nextAllowedAt)
                else -> null
            }
            if (refusal == null && now < slowDownUntil) {
                refusal = Outcome.Waiting(slowDownUntil)
            }
            if (refusal != null) {
                busy.value = false
                return refusal
            }
        }
        try {
            // Background and urgent uploads persist the in-memory queue first and read batches from disk.
            val useMemory = trigger !in listOf(Trigger.Background, Trigger.Urgent)
            // Events dropped while persisting are reported by reason.
            if (!useMemory) report(store.persist(true))
            val current = host?.uploaderCurrentInstall()
            // Nothing to send also ends an urgent wait.
            if (current == null || store.epochs(current).isEmpty()) {
                synchronized(state) { urgentWaiting = false }
                return Outcome.Nothing
            }
            // auth() may suspend, so the deadline is checked again afterwards.
            val call = auth()
            if (deadline != null && clock.monoMs() >= deadline) return Outcome.Late
            host?.uploaderSaw(call)
            // The install is read again after uploaderSaw, because the host can change or clear
            // it.
            val install = host?.uploaderCurrentInstall() ?: return Outcome.Nothing
            val picked = choose(call, install, now, useMemory)
            // Torn entries are reported whether or not a batch was picked.
            reportTorn()
            if (picked == null) return Outcome.Nothing
            val (batch, token) = picked
            // Spacing is set before sending, so even a failed attempt delays the next one by
            // FLOOR_MS; failed() may push it later.
            synchronized(state) {
                lastAttemptAt = now
                nextAllowedAt = now + FLOOR_MS
            }
            val accountId = call.accountId
            // Only Background passes a deadline, using Long.MAX_VALUE when none was given. A
            // non-null value disables the 401 refresh and the 413 split in send().
            val atDeadline = if (trigger == Trigger.Background) deadline ?: Long.MAX_VALUE else null
            return try {
                send(batch, token, accountId, resent = false, atDeadline = atDeadline)
            } finally {
                // The batch is released whatever send() returns or throws.
                store.release(batch)
            }
        } finally {
            busy.value = false
        }
    }

    /** Picks the next held or queued batch this credential may upload. */
    private fun choose(
        call: AppEventAuth, current: String, now: Long, memory: Boolean,
    ): Pair<AppEventStore.Batch, String?>? {
        // An epoch with a bound account needs a Bearer credential with the same accountKey, or it
        // is skipped. An unbound current install is bound to the Bearer account now, and any other
        // epoch is sent without a token.
        for (epoch in store.epochs(current)) {
            val bound = epoch.account ?: host?.uploaderAccount(epoch.install)
            val token = if (bound != null) {
                if (call !is AppEventAuth.Bearer || accountKey(call.account) != bound) continue
                call.token
            } else if (epoch.install == current && call is AppEventAuth.Bearer) {
                store.bind(epoch.install, accountKey(call.account))
                call.token
            } else null
            // During a hold window, epochs without a token are skipped.
            if (token == null && now < synchronized(state) { holdUntil }) continue
            // Held batches go first when the install was released or has nothing queued; otherwise
            // queued batches go first and held ones are the fallback.
            if (epoch.held && (synchronized(state) { epoch.install in releasedHeld } || !epoch.queued)) {
                val held = store.nextHeld(epoch.install)
                if (held != null) return held to token
            }
            if (epoch.queued) {
                val queued = store.nextBatch(epoch.install,
                    memory = memory && epoch.install == current)
                if (queued != null) return queued to token
            }
            if (epoch.held) {
                val held = store.nextHeld(epoch.install)
                if (held != null) return held to token
            }
        }
        return null
    }

    /** Sends one batch, splitting it after a 413 response. */
    private suspend fun send(
        batch: AppEventStore.Batch, token: String?,
        account: String?, resent: Boolean, atDeadline: Long? = null,
    ): Outcome {
        // A pending link is attached only to batches of the current install.
        val sendingInstall = batch.install
        val linking = if (sendingInstall == host?.uploaderCurrentInstall())
            host?.uploaderPendingLink()
        else null
        // The timeout is 30 s unless a finite deadline exists. With 12_000 ms left it is 12_000,
        // and with 500 ms left it is raised to 1_000.
        val request = makeRequest(
            batch = batch, token = token, link = linking,
            timeoutMs = if (atDeadline == null || atDeadline == Long.MAX_VALUE) 30_000
            else (atDeadline - clock.monoMs()).coerceAtLeast(1_000).toInt(),
        )
        // The call runs in the uploader's own scope, so cancelling it through cancelRunning() does
        // not cancel the caller.
        val call = requests.async { transport.send(request) }
        synchronized(state) { running = call }
        val response: AppEventResponse
        try {
            response = call.await()
        } catch (error: CancellationException) {
            synchronized(state) { running = null }
            call.cancel()
            currentCoroutineContext().ensureActive()
            return Outcome.Cancelled
        } catch (error: Exception) {
            synchronized(state) { running = null }
            failed(network = true, kind = failureKind(error))
            return Outcome.Failed
        }
        synchronized(state) { running = null }
        // A response that arrives after the install is gone is ignored and Stopped is returned.
        if (host?.uploaderCurrentInstall() == null) return Outcome.Stopped
        val at = clock.wallMs()
        val answer = Answer.of(response.body)
        // Counts every response that reached status handling, whatever its status.
        synchronized(state) { health.batches += 1 }
        answer.version?.let { host?.uploaderServerVersion(it) }
        when (response.status) {
            in 200..299 -> {
                when (answer.store) {
            "hold" -> {
                synchronized(state) { health.held += 1 }
                host?.uploaderServerAnswered(); host?.uploaderShots(false)
                if (batch.part == AppEventStore.Part.Queue)
                    report(store.hold(batch, batch.count))
                synchronized(state) {
                    holdUntil = at + (answer.retryMs ?: DEFAULT_HOLD_RETRY_MS)
                    releasedHeld.remove(batch.install)
                }
                succeeded()
                if (linking != null) host?.uploaderLinkSent()
                return Outcome.Held
            }
            "off" -> {
                // The store is suspended and erased, and the host gets retry_ms, or one hour by
                // default.
                synchronized(state) { health.off += 1 }
                host?.uploaderServerSaidOff(answer.retryMs ?: DEFAULT_OFF_RETRY_MS)
                host?.uploaderShots(false)
                store.setSuspended(true); store.eraseAll()
                synchronized(state) { releasedHeld.clear() }
                succeeded()
                if (linking != null) host?.uploaderLinkSent()
                return Outcome.Off
            }
            "on" -> {
                // The whole batch leaves the store, and refused items are only reported. A
                // flush_ms of 5_000 becomes 15_000, and 900_000 becomes 600_000.
                store.letGo(batch, batch.count)
                sayRefused(batch, answer)
                synchronized(state) {
                    health.ok += 1
                    health.refused += answer.refused
                }
                if (token != null) synchronized(state) { releasedHeld.add(batch.install) }
                answer.flushMs?.let {
                    synchronized(state) { intervalMs = it.coerceIn(FLOOR_MS, MAX_FLUSH_MS) }
                }
                succeeded()
                if (linking != null) host?.uploaderLinkSent()
                host?.uploaderServerAnswered(); host?.uploaderShots(answer.shots)
                return Outcome.Stored(answer.accepted, answer.refused)
            }
                    else -> {
                        // A 2xx without a known store value, including an unparsable body, is
                        // treated as a network failure of kind "captive".
                        failed(network = true, kind = "captive")
                        return Outcome.Failed
                    }
                }
            }
            // A 400 drops the whole batch but counts as success, so backoff is reset.
            400 -> {
                synchronized(state) { health.s4xx += 1 }
                store.letGo(batch, batch.count)
                host?.uploaderRefused(answer.why, null, batch.count)
                succeeded()
                return Outcome.Dropped(batch.count)
            }
            // Refreshes the credential once, and only for token uploads outside Background. The
            // retry needs the same account key and runs with resent set and no deadline.
            401 -> {
                synchronized(state) { health.s4xx += 1 }
                if (token != null && !resent && atDeadline == null) {
                    val value = refresh()
                    host?.uploaderSaw(value)
                    if (value is AppEventAuth.Bearer && account != null &&
                        accountKey(value.account) == accountKey(account)
                    ) return send(batch, token = value.token, account = value.account,
                        resent = true)
                }
                failed(network = false, kind = "unauthorized")
                return Outcome.Unauthorized
            }
            // A single event is dropped. Larger batches are halved, for example 5 into 2 and 3,
            // and the second half is sent only if the first was answered. Background uploads fail
            // instead.
            413 -> {
                synchronized(state) { health.s4xx += 1 }
                if (batch.count <= 1) {
                    store.letGo(batch, 1)
                    host?.uploaderDropped(AppEventDropReason.Rejected, 1)
                    succeeded()
                    return Outcome.Dropped(1)
                }
                if (atDeadline != null) return Outcome.Failed
                val middle = batch.count / 2
                val first = send(batch.slice(0 until middle), token, account, resent = resent)
                if (!answered(first)) return first
                return send(batch.slice(middle until batch.count), token, account, resent = resent)
            }
            // A 429 sets a slow-down window of at least FLOOR_MS and leaves backoff and streak
            // untouched.
            429 -> {
                synchronized(state) { health.s4xx += 1 }
                synchronized(state) {
                    slowDownUntil = at + maxOf(FLOOR_MS, answer.retryMs ?: DEFAULT_SLOW_DOWN_MS)
                }
                return Outcome.SlowDown
            }
            else -> {
                // Any other status is a server failure counted as 5xx or 4xx.
                synchronized(state) { if (response.status >= 500) health.s5xx += 1 else health.s4xx += 1 }
                failed(network = false, kind = "server")
                return Outcome.Failed
            }
        }
    }

    /**
     * Groups refused items by (reason, kind), taking kind from the refused line's "kind" field.
     * When the server's refused count exceeds the listed items, for example 3 against 2, the
     * remaining 1 is reported under (null, null).
     */
    private fun sayRefused(batch: AppEventStore.Batch, answer: Answer) {
        if (answer.refused == 0) return
        val groups = mutableMapOf<Pair<String?, String?>, Int>()
        for ((index, reason) in answer.refusedItems) {
            val kind = kindPattern.find(batch.lines.getOrNull(index)?.decodeToString() ?: "")
                ?.groupValues?.get(1)
            groups.merge(reason to kind, 1, Int::plus)
        }
        if (answer.refused > groups.values.sum()) groups.merge(null to null,
            answer.refused - groups.values.sum(), Int::plus)
        for ((group, count) in groups)
            host?.uploaderRefused(group.first, group.second, count)
    }

    /**
     * These outcomes let a 413 split continue to its second half.
     */
    private fun answered(outcome: Outcome): Boolean =
        outcome is Outcome.Stored || outcome == Outcome.Held || outcome is Outcome.Dropped

    /** Builds an upload request for one batch. */
    internal fun makeRequest(
        batch: AppEventStore.Batch, token: String?, link: String?, timeoutMs: Int = 30_000,
    ): AppEventRequest {
        // The install id is sent as a header as well as in the body.
        val headers = buildMap {
            put("Content-Type", "application/json")
            put("X-Relay-Install", batch.install)
            if (token != null) put("Authorization", "Bearer $token")
        }
        // The head is built by hand, with each string value written through AppEventJson.string. A
        // batch's own build overrides the envelope build, and a link is included only if it passes
        // isLinkHash.
        val head = buildString {
            append("""{"v":1,"install":""")
            AppEventJson.string(batch.install, this)
            append(""","platform":""")
            AppEventJson.string(envelope.platform.wire, this)
            append(""","app":""")
            AppEventJson.string(envelope.app, this)
            append(""","build":""")
            AppEventJson.string(batch.build ?: envelope.build, this)
            append(""","os":""")
            AppEventJson.string(envelope.os, this)
            append(""","device":""")
            AppEventJson.string(envelope.device, this)
            append(""","sent_at":""").append(clock.wallMs())
            if (link != null && AppEventRules.isLinkHash(link)) {
                append(""","link":""")
                AppEventJson.string(link, this)
            }
            append(""","events":[""")
        }
        // Stored lines are written byte for byte between commas, so each must already be one JSON
        // value.
        val body = ByteArrayOutputStream().apply {
            write(head.toByteArray())
            batch.lines.forEachIndexed { index, item ->
                if (index > 0) write(','.code)
                write(item)
            }
            write("]}".toByteArray())
        }.toByteArray()
        return AppEventRequest(endpoint, headers, body, timeoutMs)
    }

    /**
     * Clears backoff and urgency and never moves nextAllowedAt earlier. After a streak it reports
     * the kind, count and ms since the last success or first failure, for example 3 failures over
     * 40_000 ms.
     */
    private fun succeeded() {
        val lead = synchronized(state) {
            backoffMs = 0; failedUntil = 0
            failedOnNetwork = false
            urgentWaiting = false
            nextAllowedAt = maxOf(nextAllowedAt, clock.wallMs() + FLOOR_MS)
            val lead = if (streakKind != null && streakN > 0)
                Triple(streakKind!!, streakN, clock.wallMs() - (lastOkAt ?: clock.wallMs()))
            else null
            streakKind = null; streakN = 0; lastOkAt = clock.wallMs()
            lead
        }
        lead?.let { host?.uploaderRecovered(it.first, it.second, it.third) }
    }

    /**
     * Each failure doubles backoff, 5 s, 10 s, 20 s, up to 300 s, and scales it by 0.8 + 0.4 ×
     * clock.random(). With a step of 10_000 and random 0.5 the wait is 10_000, and nextAllowedAt
     * is at least FLOOR_MS ahead.
     */
    private fun failed(network: Boolean, kind: String = if (network) "network" else "server") = synchronized(state) {
        failedOnNetwork = network
        if (kind == "timeout" || kind == "tls" || kind == "network") health.netFail += 1
        if (streakN == 0) lastOkAt = lastOkAt ?: clock.wallMs()
        streakKind = kind; streakN += 1
        val next = if (backoffMs == 0L) FIRST_BACKOFF_MS else minOf(MAX_BACKOFF_MS, backoffMs * 2)
        backoffMs = next; val wait = (next * (0.8 + clock.random() * 0.4)).toLong()
        val at = clock.wallMs()
        failedUntil = at + wait; nextAllowedAt = at + maxOf(FLOOR_MS, wait)
    }

    /**
     * Timeouts and TLS errors get their own kinds; every other exception is "network".
     */
    private fun failureKind(error: Throwable): String = when (error) {
        is SocketTimeoutException -> "timeout"
        is SSLException -> "tls"
        else -> "network"
    }

    /**
     * Reports the three drop counts from a store persist or hold, one call per reason.
     */
    private fun report(dropped: AppEventStore.Dropped) {
        host?.uploaderDropped(AppEventDropReason.Full, dropped.full)
        host?.uploaderDropped(AppEventDropReason.HoldCap, dropped.holdCap)
        host?.uploaderDropped(AppEventDropReason.Rejected, dropped.torn)
    }

    private fun reportTorn() {
        host?.uploaderDropped(AppEventDropReason.Rejected, store.takeTorn())
    }

    /**
     * accountKey hashes the prefixed account name with SHA-256 and hex-encodes the first 16 bytes,
     * giving 32 characters that are compared against epoch accounts.
     */
    companion object {
        const val FLOOR_MS = 15_000L
        const val MAX_FLUSH_MS = 600_000L
        const val FIRST_BACKOFF_MS = 5_000L
        const val MAX_BACKOFF_MS = 300_000L
        const val DEFAULT_OFF_RETRY_MS = 3_600_000L
        const val DEFAULT_HOLD_RETRY_MS = 600_000L
        const val DEFAULT_SLOW_DOWN_MS = 60_000L
        /**
         * Captures a dotted lowercase kind from a stored event line.
         */
        private val kindPattern = Regex("\"kind\":\"([a-z.]+)\"")

        /** Returns the 16-byte storage key for an account name. */
        fun accountKey(account: String): String = MessageDigest.getInstance("SHA-256")
            .digest("relay.app-events:$account".toByteArray())
            .take(16).joinToString("") { "%02x".format(it) }
    }

    /** Upload activity counts. */
    class Health {
        /**
         * Counts since the last takeHealth(). s4xx covers 400, 401, 413, 429 and other statuses
         * under 500.
         */
        var batches = 0
        var ok = 0
        var held = 0
        var off = 0
        var netFail = 0
        var s4xx = 0
        var s5xx = 0
        var refused = 0
        val isEmpty get() = batches == 0 && ok == 0 && held == 0 && off == 0 && netFail == 0 && s4xx == 0 && s5xx == 0 &&
            refused == 0
    }
}
