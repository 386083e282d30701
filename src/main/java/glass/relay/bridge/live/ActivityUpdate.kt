package glass.relay.bridge.live

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONArray
import org.json.JSONObject

/**
 * An inbound activity update decoded off the relay.
 */
data class ActivityUpdate(
    val job: String,
    val state: State,
    val headline: String,
    val updatedAtMs: Long,
    val trace: String = "",
    val steps: Int = 0,
    /** Epoch ms the job actually began, or `0` when the sender did not say — see [beganMs]. */
    val startedAtMs: Long = 0L,
    /** The sender's expected-finish deadline (epoch ms), or `null` when it volunteered none. */
    val etaMs: Long? = null,
) {
    /**
     * When this job plausibly began: the carried [startedAtMs] when present, else the update's own
     * time.
     */
    val beganMs: Long
        get() = startedAtMs.takeIf { it > 0L } ?: updatedAtMs

    /** The countdown's denominator, or null when the sender volunteered no finish line. */
    val expectedMs: Long?
        get() = etaMs?.takeIf { it > 0L }

    /**
     * Where [nowMs] sits in this job's pacing window: finished for a terminal job, overrun once
     * [nowMs] reaches the expected finish, unknown when there is none.
     */
    fun window(nowMs: Long): ProgressWindow = when {
        // Terminal is checked first, so a job that finished after its eta reports Finished, not
        // Overrun.
        isTerminal -> ProgressWindow.Finished
        else -> expectedMs?.let { expected ->
            if (nowMs >= expected) ProgressWindow.Overrun(beganMs) else ProgressWindow.Running(beganMs, expected)
        } ?: ProgressWindow.Unknown
    }

    val isTerminal: Boolean get() = state.isTerminal

    /**
     * Wall-clock past which an ongoing job is given up on — [STALE_AFTER_MS] after the last update.
     * `updatedAtMs` is epoch ms from whatever clock sent it.
     */
    val staleAfterMs: Long get() = updatedAtMs + STALE_AFTER_MS

    /**
     * Wire strings are the protocol values, and display text lives in label, so rewording one
     * leaves the other alone.
     */
    enum class State(val wire: String) {
        Working("working"),
        Waiting("waiting"),
        Done("done"),
        Failed("failed"),
        Cancelled("cancelled");

        val isTerminal: Boolean get() = this == Done || this == Failed || this == Cancelled

        val label: String
            get() = when (this) {
                Working -> "working"
                Waiting -> "waiting on you"
                Done -> "done"
                Failed -> "failed"
                Cancelled -> "stopped"
            }

        companion object {
            /**
             * The match is exact and case-sensitive, so "Done" or an unknown string gives null.
             */
            fun of(wire: String): State? = entries.firstOrNull { it.wire == wire }
        }
    }

    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("job", job)
            .put("state", state.wire)
            .put("headline", headline)
            .put("updated_at", updatedAtMs)
            .put("trace", trace)
            .put("steps", steps)
            .put("started_at", startedAtMs)
        // Eta is written only when set, so decoding the result gives null again, while started_at
        // is always written and a 0 reads back as "use updated_at".
        etaMs?.let { o.put("eta", it) }
        return o
    }

    /**
     * The jobs replayed off an `activity.snapshot` reply.
     */
    data class Snapshot(val jobs: List<ActivityUpdate>, val truncated: Boolean)

    companion object {
        const val HEADLINE_CAP = 60

        /**
         * How long an ongoing activity may go without any update before it is treated as gone.
         */
        const val STALE_AFTER_MS: Long = 60 * 60_000L

        /** Parses `activity`, or `null` for any other type or anything that does not hold up. */
        fun decode(envelope: RelayEnvelope): ActivityUpdate? {
            if (envelope.type != "activity") return null
            return decode(envelope.payloadObject())
        }

        /**
         * Parses `activity.snapshot`. Jobs that do not hold up are skipped rather than failed on,
         * and a snapshot that decodes to no jobs is still a snapshot.
         */
        fun decodeSnapshot(envelope: RelayEnvelope): Snapshot {
            // A mismatched type yields no jobs but is flagged truncated, so it is never read as a
            // complete, empty list.
            if (envelope.type != "activity.snapshot") return Snapshot(emptyList(), truncated = true)
            val payload = envelope.payloadObject()
            val raw = payload?.opt("jobs") as? JSONArray
            // Entries that are not objects, or that fail decode, are dropped, so the list can be
            // shorter than the array.
            val jobs = raw?.let { array ->
                (0 until array.length()).mapNotNull { decode(array.opt(it) as? JSONObject) }
            } ?: emptyList()
            // Truncated is true only when the payload says so, and defaults to false.
            return Snapshot(jobs, truncated = payload?.optBoolean("truncated", false) ?: false)
        }

        fun decode(payload: JSONObject?): ActivityUpdate? {
            if (payload == null) return null
            // A whitespace-only job trims to empty and is rejected.
            val job = (payload.opt("job") as? String)?.trim().orEmpty()
            if (job.isEmpty()) return null

            // An unknown state is not guessed at — without it there is no glance to render.
            val state = (payload.opt("state") as? String)?.let { State.of(it) } ?: return null

            // A missing, non-numeric or non-positive `updated_at` makes the update undatable:
            // reject, never fabricate "now".
            val updatedAtMs = long(payload.opt("updated_at")) ?: return null
            // Zero is rejected too, since beganMs and staleAfterMs are both derived from this
            // value.
            if (updatedAtMs <= 0L) return null

            // `eta` is claimed when present, nothing more.
            val etaMs = long(payload.opt("eta"))

            // Steps uses Long.toInt, which keeps only the low 32 bits, so 4294967297 becomes 1.
            return ActivityUpdate(
                job = job,
                state = state,
                headline = payload.opt("headline") as? String ?: "",
                updatedAtMs = updatedAtMs,
                trace = payload.opt("trace") as? String ?: "",
                // Tolerant: a missing or garbled value falls back to 0.
                steps = long(payload.opt("steps"))?.toInt() ?: 0,
                // An absent or non-numeric value means "fall back to receipt time"; never reject on it.
                startedAtMs = long(payload.opt("started_at")) ?: 0L,
                etaMs = etaMs?.takeIf { it > 0L },
            )
        }

        /**
         * A lenient numeric read: a JSON number, or a digit string, else null.
         */
        private fun long(value: Any?): Long? = when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }
}
