package glass.relay.bridge.diagnostics

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The user's answer to the consent sheet: kept on disk, published as state
 * and synced with the server.
 */
class AppConsent(
    private val file: File,
    private val disk: TelemetryDisk,
    private val clock: TelemetryClock,
    private val transport: AppEventTransport,
    private val host: ConsentHost,
    private val auth: suspend () -> AppEventAuth,
    private val refresh: suspend () -> AppEventAuth,
    private val isForeground: () -> Boolean,
    private val language: () -> String = { "en" },
    private val endpoint: String = "https://telemetry.example/api/app-consent",
    private val platform: AppEventPlatform = AppEventPlatform.Android,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val lock = Any()
    // A missing or unreadable file starts out undecided.
    private var record: ConsentRecord? = load()
    private val flow = MutableStateFlow(stateOf(record))

    // Sync state: one attempt at a time, plus the backoff and wait deadline.
    private val busy = AtomicBoolean(false)
    private var backoffMs = 0L
    private var waitUntil = 0L
    private var refusedRev: Int? = null

    // Acts that arrived before any decision; replayed or dropped once the
    // first answer lands.
    private val held = ArrayList<Pair<ConsentAct, String?>>()

    /** Hot read of the current consent state. */
    val state: StateFlow<ConsentState>
        get() = flow

    val isDecided: Boolean
        get() = synchronized(lock) { record != null }

    private fun load(): ConsentRecord? {
        if (!disk.exists(file)) return null
        return runCatching { disk.read(file) }.getOrNull()?.let { ConsentRecord.parse(it) }
    }

    private fun stateOf(record: ConsentRecord?): ConsentState =
        record?.shown() ?: ConsentState.Undecided

    /**
     * Single edit path. [block] is invoked inside the lock and may return a
     * replacement [ConsentRecord] (or `null` to leave the record untouched),
     * which is then written to disk and published. The block also returns a
     * side-channel value [T] for callers that need to signal outcomes back
     * (e.g. "was this the first decision").
     */
    private fun <T> update(
        block: (ConsentRecord?) -> Pair<ConsentRecord?, T>,
    ): T = synchronized(lock) {
        // The block runs under the lock, so a read and its replacement cannot interleave with
        // another edit.
        val (new, value) = block(record)
        if (new != null) {
            record = new
            runCatching { file.parentFile?.let { disk.makeDirectory(it) } }
            // Disk failures are swallowed. The in-memory record and the published state still
            // update even if the write fails.
            runCatching { disk.replace(file, new.toJson()) }
            flow.value = stateOf(new)
        }
        value
    }

    /**
     * Confirm-time write. Only succeeds the first time the user picks a
     * configuration; subsequent calls are silent no-ops.
     */
    fun confirm(activity: Boolean, conversations: Boolean, source: ConsentSource) {
        val first = update { existing ->
            if (existing != null) null to false
            else ConsentRecord(
                rev = 1,
                activity = activity,
                conversations = conversations,
                source = source,
                at = clock.wallMs(),
                pending = ConsentPatch(activity, conversations, source),
                postedFor = null,
                server = null,
            ) to true
        }
        // Side effects run outside the lock. Skip when already decided.
        if (!first) return
        host.applyActivity(activity)
        // Held acts are replayed only when activity was allowed; otherwise
        // they are dropped.
        flushHeld(say = activity)
        nudge()
    }

    /**
     * Change-at-any-time write. Updates the local answer immediately, then
     * syncs. When undecided, the change becomes the first decision; when the
     * truth already matches, sync finds nothing new to send.
     */
    fun change(activity: Boolean? = null, conversations: Boolean? = null) {
        if (activity == null && conversations == null) return
        val patch = ConsentPatch(activity, conversations, ConsentSource.Settings)
        val (first, current) = update { existing ->
            if (existing == null) {
                // Values that were not given default to false. The Said flags record which values
                // the user actually gave.
                val fresh = ConsentRecord(
                    rev = 1,
                    activity = activity ?: false,
                    conversations = conversations ?: false,
                    source = ConsentSource.Settings,
                    at = clock.wallMs(),
                    pending = patch,
                    postedFor = null,
                    server = null,
                    activitySaid = activity != null,
                    conversationsSaid = conversations != null,
                )
                // Treat a change-before-confirm as the first decision.
                fresh to (true to fresh)
            } else {
                val newActivity = activity ?: existing.activity
                val newConversations = conversations ?: existing.conversations
                // Only a given value that differs counts as a change. Rev still bumps and the
                // patch is still queued even when nothing changed.
                val changed = (activity != null && activity != existing.activity) ||
                    (conversations != null && conversations != existing.conversations)
                val updated = existing.copy(
                    rev = existing.rev + 1,
                    activity = newActivity,
                    conversations = newConversations,
                    pending = (existing.pending?.then(patch) ?: patch),
                    source = if (changed) ConsentSource.Settings else existing.source,
                    at = clock.wallMs(),
                    activitySaid = existing.activitySaid || activity != null,
                    conversationsSaid = existing.conversationsSaid || conversations != null,
                )
                updated to (false to updated)
            }
        }
        // Fire the activity callback when activity was given or this is the
        // first decision.
        if (activity != null || first) {
            host.applyActivity(current.activity)
        }
        // A first change is the first answer: release anything that
        // arrived before it, exactly like confirm does.
        if (first) flushHeld(say = current.activity)
        // Switching conversations off is also reported as an act.
        if (conversations == false) act(ConsentAct.SwitchOff, which = "conversations")
        nudge()
    }

    fun detailsOpened() {
        act(ConsentAct.DetailsOpened, which = null)
    }

    fun draftSwitchedOff(which: String) {
        act(ConsentAct.SwitchOff, which = which)
    }

    private fun act(act: ConsentAct, which: String?) {
        // Decide under the lock whether to hold the act or forward it.
        val mirrored = synchronized(lock) {
            // Once decided, acts are forwarded at once. Before that, they are held up to MAX_HELD
            // (20), and any more are dropped.
            if (record != null) {
                true
            } else {
                // Bounded: a user hammering a switch cannot grow memory
                // without bound.
                if (held.size < MAX_HELD) held += act to which
                false
            }
        }
        // The host callback runs outside the lock.
        if (mirrored) host.act(act, which)
    }

    private fun flushHeld(say: Boolean) {
        val buffered = synchronized(lock) {
            // A snapshot is taken and the buffer cleared under the lock, so each held act is
            // flushed at most once.
            held.toList().also { held.clear() }
        }
        // With activity refused, the held acts are discarded.
        if (say) buffered.forEach { (act, which) -> host.act(act, which) }
    }

    /** Fire-and-forget sync on [scope]; failures other than cancellation are ignored. */
    fun nudge() {
        // Cancellation is rethrown so that cancelling scope stops the sync.
        scope.launch { runCatching { sync() }.onFailure { if (it is CancellationException) throw it } }
    }

    /** Install id and account key of whoever answered; "-" for a missing part. */
    private fun identity(install: String?, credential: AppEventAuth): String =
        "${install ?: "-"}|${(credential as? AppEventAuth.Bearer)?.let { AppEventUploader.accountKey(it.account) } ?: "-"}"

    /**
     * What still has to reach the server: unless the last acknowledged answer
     * was given by this same identity, the whole answer goes up again;
     * otherwise only the pending patch.
     */
    internal fun patchToSend(record: ConsentRecord, identity: String): ConsentPatch? =
        if (record.postedFor != identity) record.wholeAnswer() else record.pending

    /**
     * Push the answer the server has not heard. Only runs in the foreground,
     * one attempt at a time.
     */
    suspend fun sync(): Outcome {
        if (!isForeground()) return Outcome.NotInForeground
        // One guard is shared by sync and fetch, so at most one request is in flight. The finally
        // block always releases it, even on an early return.
        if (!busy.compareAndSet(false, true)) return Outcome.Busy
        try {
            val record = synchronized(lock) { this.record } ?: return Outcome.Nothing
            val now = clock.wallMs()
            if (now < waitUntil) return Outcome.Waiting(waitUntil)
            val credential = auth()
            // No deadline is stored here, so the next nudge tries again at once.
            if (credential is AppEventAuth.Unavailable) return Outcome.Waiting(now)
            val install = host.install
            // At least one of install id or bearer account is needed to attribute the answer.
            if (install == null && credential !is AppEventAuth.Bearer) return Outcome.Nothing
            val identity = identity(install, credential)
            val patch = patchToSend(record, identity) ?: return Outcome.Nothing
            // A 400/422 blocks re-sending that same rev. Any later change bumps rev, which lifts
            // the block. This check sits after patchToSend, so an already-heard record reports
            // Nothing.
            if (refusedRev == record.rev) return Outcome.Refused
            return post(record.rev, patch, credential, install, identity, resent = false)
        } finally {
            busy.set(false)
        }
    }

    private suspend fun post(
        sentRev: Int,
        patch: ConsentPatch,
        credential: AppEventAuth,
        install: String?,
        identity: String,
        resent: Boolean,
    ): Outcome {
        // Fields absent from the patch are sent as JSON null, not omitted.
        val body = JSONObject()
            .put("activity", patch.activity ?: JSONObject.NULL)
            .put("conversations", patch.conversations ?: JSONObject.NULL)
            .put("text", "consent-2026-10-11d")
            .put("source", patch.source.wire)
            .put("lang", language())
            .put("platform", platform.wire)
        val request = AppEventRequest(
            url = endpoint,
            headers = headers(install, credential, json = true),
            body = body.toString().toByteArray(Charsets.UTF_8),
            method = "POST",
        )
        val response = try {
            // The cancellation catch must stay ahead of the general one; otherwise cancellation
            // would be counted as a failure and backed off.
            transport.send(request)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return failed()
        }
        // Deadlines count from when the answer arrived.
        val answeredAt = clock.wallMs()
        return when (response.status) {
            in 200..299 -> {
                // A 2xx whose body cannot be parsed counts as a failure and backs off.
                val answer = Answer.of(response.body) ?: return failed()
                heard(sentRev, identity, answer)
                succeeded()
                Outcome.Heard
            }
            // Unknown to the server: wait before trying again.
            404 -> {
                // A 404 sets a fixed 5-minute deadline without touching the backoff.
                waitUntil = answeredAt + UNKNOWN_RETRY_MS
                Outcome.Unknown
            }
            401 -> if (credential is AppEventAuth.Bearer && !resent) {
                when (val refreshed = refresh()) {
                    is AppEventAuth.Bearer -> {
                        // A refreshed token for a different account is not used. Otherwise the
                        // answer would be posted under one account while being recorded against
                        // the old identity.
                        if (AppEventUploader.accountKey(refreshed.account) != AppEventUploader.accountKey(credential.account)) {
                            return unauthorized()
                        }
                        // resent = true limits the refresh-and-retry to a single attempt.
                        post(sentRev, patch, refreshed, install, identity, resent = true)
                    }
                    else -> unauthorized()
                }
            } else unauthorized()
            // No deadline is set, but this rev will not be posted again.
            400, 422 -> { refusedRev = sentRev; Outcome.Refused }
            // 429 is a slow-down: honor the server's retry_ms, with a floor.
            429 -> {
                val serverWait = Answer.retryMs(response.body)
                // A 429 sets only the deadline and leaves the backoff ladder alone. retry_ms 3000
                // waits 15000 from the answer; an absent retry_ms waits 60000.
                waitUntil = answeredAt + maxOf(FLOOR_MS, serverWait ?: DEFAULT_SLOW_DOWN_MS)
                Outcome.Waiting(waitUntil)
            }
            else -> failed()
        }
    }

    private fun unauthorized(): Outcome {
        // A 401 that cannot be recovered also climbs the backoff ladder.
        failed()
        return Outcome.Unauthorized
    }

    /**
     * One server answer lands on the local record.
     *
     * If the local rev moved on since [sentRev], the newer pending change is
     * kept; otherwise the pending patch is cleared. The server's
     * conversations value wins unless a local change to it is pending; the
     * server can only switch activity off, and only without a pending local
     * activity change.
     */
    private fun heard(sentRev: Int, identity: String, answer: Answer) {
        val left = update { existing ->
            if (existing == null) return@update null to false
            // If the local rev moved on while the request was in flight, the newer pending change
            // is kept so the next sync sends it; clearing it would lose that change.
            val pending = if (existing.rev == sentRev) null else existing.pending
            // A pending local conversations value beats the server's. A null server value leaves
            // the local one alone.
            val conversations =
                if (pending?.conversations == null && answer.conversations != null) answer.conversations
                else existing.conversations
            // The server can only switch activity off, never on, and only when no local activity
            // change is still pending. For example, server false, local true and no pending
            // activity value gives false; a pending activity value keeps the local true.
            val stopActive = answer.activity == false && existing.activity && pending?.activity == null
            existing.copy(
                activity = if (stopActive) false else existing.activity,
                conversations = conversations,
                pending = pending,
                postedFor = identity,
                server = ConsentChoice(answer.activity, answer.conversations),
            ) to stopActive
        }
        // The server's answer switched activity off.
        if (left) host.applyActivity(false)
    }

    // Success resets the ladder, so the next failure starts at 5s again.
    private fun succeeded() {
        backoffMs = 0L
        waitUntil = 0L
    }

    private fun failed(): Outcome {
        // The backoff doubles from 5s up to 5 minutes: 5000, 10000, 20000, 40000, 80000, 160000,
        // then 300000.
        backoffMs = if (backoffMs == 0L) FIRST_BACKOFF_MS else minOf(MAX_BACKOFF_MS, backoffMs * 2)
        val jitter = 0.8 + 0.4 * clock.random()
        // Jitter is 0.8 + 0.4 × random, then the wait is floored at 15s. With random 0.5, the
        // first two steps (5s, 10s) both wait 15000 and the third waits 20000.
        waitUntil = clock.wallMs() + maxOf(FLOOR_MS, (backoffMs * jitter).toLong())
        return Outcome.Failed
    }

    /**
     * Foreground-only read of the server's answer with one GET, made only
     * when nothing is left to send.
     */
    suspend fun fetch(): Outcome {
        if (!isForeground()) return Outcome.NotInForeground
        if (!busy.compareAndSet(false, true)) return Outcome.Busy
        try {
            val record = synchronized(lock) { this.record } ?: return Outcome.Nothing
            val now = clock.wallMs()
            if (now < waitUntil) return Outcome.Waiting(waitUntil)
            val credential = auth()
            if (credential is AppEventAuth.Unavailable) return Outcome.Waiting(now)
            val install = host.install
            if (install == null && credential !is AppEventAuth.Bearer) return Outcome.Nothing
            // A GET runs only when nothing is left to send, so it never races an unsent local
            // change. A change made during the GET bumps rev and stays pending.
            if (patchToSend(record, identity(install, credential)) != null) return Outcome.Nothing
            val sentRev = record.rev
            return get(sentRev, credential, install, resent = false)
        } finally {
            busy.set(false)
        }
    }

    private suspend fun get(
        sentRev: Int,
        credential: AppEventAuth,
        install: String?,
        resent: Boolean,
    ): Outcome {
        val request = AppEventRequest(
            url = endpoint,
            headers = headers(install, credential, json = false),
            body = ByteArray(0),
            method = "GET",
        )
        val response = try {
            transport.send(request)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return failed()
        }
        val answeredAt = clock.wallMs()
        return when (response.status) {
            in 200..299 -> {
                val answer = Answer.of(response.body) ?: return failed()
                // The identity is rebuilt from the credential actually used. After a refresh, the
                // account key is the same.
                heard(sentRev, identity(install, credential), answer)
                succeeded()
                Outcome.Heard
            }
            404 -> { waitUntil = answeredAt + UNKNOWN_RETRY_MS; Outcome.Unknown }
            401 -> if (credential is AppEventAuth.Bearer && !resent) {
                when (val refreshed = refresh()) {
                    is AppEventAuth.Bearer -> {
                        if (AppEventUploader.accountKey(refreshed.account) != AppEventUploader.accountKey(credential.account)) {
                            return unauthorized()
                        }
                        get(sentRev, refreshed, install, resent = true)
                    }
                    else -> unauthorized()
                }
            } else unauthorized()
            429 -> {
                val serverWait = Answer.retryMs(response.body)
                waitUntil = answeredAt + maxOf(FLOOR_MS, serverWait ?: DEFAULT_SLOW_DOWN_MS)
                Outcome.Waiting(waitUntil)
            }
            else -> failed()
        }
    }

    /** GET has no body, so the JSON content type is unsent. */
    private fun headers(install: String?, credential: AppEventAuth, json: Boolean): Map<String, String> =
        buildMap {
            if (json) put("Content-Type", "application/json")
            install?.let { put("X-Relay-Install", it) }
            if (credential is AppEventAuth.Bearer) put("Authorization", "Bearer ${credential.token}")
        }

    /** What the server answered — lenient. null ≠ off. */
    class Answer(val activity: Boolean?, val conversations: Boolean?) {
        companion object {
            fun of(body: ByteArray): Answer? {
                val json = runCatching { JSONObject(body.decodeToString()) }.getOrNull() ?: return null
                // A 2xx without either key is malformed.
                if (!json.has("activity") && !json.has("conversations")) return null
                // org.json isNull is also true for a missing key. A non-boolean value also reads
                // as null.
                fun flag(key: String): Boolean? = when {
                    json.isNull(key) -> null
                    else -> (json.opt(key) as? Boolean)
                }
                return Answer(flag("activity"), flag("conversations"))
            }

            /** Absent, malformed, or negative means no server floor. */
            fun retryMs(body: ByteArray): Long? {
                val json = runCatching { JSONObject(body.decodeToString()) }.getOrNull() ?: return null
                // A negative retry_ms falls back to the 60s default.
                return AppEventRules.integer(json.opt("retry_ms"))?.takeIf { it >= 0L }
            }
        }
    }

    /** Outcome of one sync or fetch. */
    sealed class Outcome {
        data object Heard : Outcome()
        data class Waiting(val untilMs: Long) : Outcome()
        data object Refused : Outcome()
        data object Unauthorized : Outcome()
        data object Unknown : Outcome()
        data object Failed : Outcome()
        data object Busy : Outcome()
        data object NotInForeground : Outcome()
        data object Nothing : Outcome()
    }

    companion object {
        /** Floor between attempts. */
        const val FLOOR_MS = 15_000L
        /** Wait after a 429 without a usable retry_ms. */
        const val DEFAULT_SLOW_DOWN_MS = 60_000L
        /** Wait after the server answers 404. */
        const val UNKNOWN_RETRY_MS = 5 * 60_000L
        /** Backoff ladder for failures. */
        const val FIRST_BACKOFF_MS = 5_000L
        const val MAX_BACKOFF_MS = 5 * 60_000L
        /** Most acts held before the first decision. */
        private const val MAX_HELD = 20
    }
}
