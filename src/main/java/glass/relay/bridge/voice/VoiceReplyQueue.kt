package glass.relay.bridge.voice

/**
 * Turns the reply slices the link delivers into the order the phone plays them,
 * keeping track of how long the ear is spoken for.
 *
 * Plain and JVM-testable. No Android, no clock it reads itself.
 */
class VoiceReplyQueue {
    private val log = VoiceAnswerLog()
    private val cuts = VoiceAnswerCuts()

    /** The answer currently being said, as tracked by the cuts. */
    val current: String
        get() = cuts.current

    /**
     * Until when the ear is spoken for, including anything already queued.
     * Never less than now when a slice is admitted.
     */
    private var audibleUntilMs = 0L

    /**
     * When reply sound ends; 0 while none has been queued since the last flush.
     * Kept apart from [audibleUntilMs] so [quietMs] can tell how long the ear has been quiet.
     */
    private var soundEndsAtMs = 0L

    /** When the current stretch of sound began. */
    var startedAtMs = 0L
        /**
         * Only admit moves it, when a new stretch begins.
         */
        private set

    /** The answer the current reply is for — chunks from another answer start a new stretch. */
    private var playing = ""

    /** What to do with one slice the link just delivered. */
    sealed class Admit {
        /** Play it; [answerEnded] says the reply is over. */
        data class Play(val slice: VoiceReplySlice, val answerEnded: Boolean) : Admit()

        /** Nothing to play. */
        data class Skip(val why: String) : Admit()

        /** An empty closing slice: the reply is over. */
        data object Ended : Admit()
    }

    /** Decide what to do with a slice that arrived at [nowMs]. */
    fun admit(
        slice: VoiceReplySlice,
        nowMs: Long,
    ): Admit {
        // Talked-over, replayed and unplayable slices are skipped before the deadline moves.
        if (!cuts.admits(slice)) return Admit.Skip("answer ${slice.answer} was talked over")
        if (!log.shouldPlay(slice)) return Admit.Skip("replay of ${slice.answer}, already heard")
        if (!slice.playable) return Admit.Skip("codec ${slice.codec} is not one this phone plays")
        // This comes after the codec check, so an unplayable empty slice is skipped rather than
        // Ended. An empty final slice ends the reply without holding the ear.
        if (slice.data.isEmpty()) {
            return if (slice.isFinal) Admit.Ended else Admit.Skip("empty slice")
        }

        // A slice queued behind the same answer keeps the stretch's start. A quiet ear or a
        // different answer restarts it.
        if (!audible(nowMs) || slice.answer != playing) {
            startedAtMs = nowMs
        }
        playing = slice.answer
        // Time queues after what is already held, but a gap is not banked. Held until 1000, now
        // 1500 and 200 ms of speech gives 1700; now 800 gives 1200.
        audibleUntilMs = maxOf(audibleUntilMs, nowMs) + slice.speechMs
        soundEndsAtMs = audibleUntilMs

        return Admit.Play(slice, slice.isFinal)
    }

    /** Milliseconds since reply sound ended; null if none has been queued since the last flush. */
    fun quietMs(nowMs: Long): Long? {
        val endsAtMs = soundEndsAtMs
        if (endsAtMs <= 0L) return null
        // Zero while sound is still due, never negative.
        return maxOf(0L, nowMs - endsAtMs)
    }

    /** Stop telling the ear anything new; [VoiceStopOutcome.flush] drains the buffer. */
    fun stop(
        order: VoiceStop,
        nowMs: Long,
    ): VoiceStopOutcome {
        val outcome = cuts.stop(order)
        if (outcome.flush) {
            // Nothing new: the ear's deadline becomes now and what comes next starts from here.
            audibleUntilMs = nowMs
            soundEndsAtMs = 0L
        }
        return outcome
    }

    /**
     * Stop what is being said to make room for a new question.
     * Returns the answer that was cut, or null if nothing was audible or no answer was named.
     */
    fun barge(nowMs: Long): String? {
        // Nothing in the ear leaves the cuts untouched.
        if (!audible(nowMs)) return null
        val outcome = cuts.stop(VoiceStop())
        audibleUntilMs = nowMs
        soundEndsAtMs = 0L
        return outcome.answer.ifEmpty { null }
    }

    /** Push the ear's deadline out by [ms]; a pending sound end moves with it. */
    fun holdFor(ms: Long) {
        audibleUntilMs += ms
        // A flushed 0 stays 0, so quietMs keeps returning null.
        if (soundEndsAtMs > 0) soundEndsAtMs = audibleUntilMs
    }

    /** Whether something is in the ear at [nowMs]. */
    fun audible(nowMs: Long): Boolean = nowMs < audibleUntilMs

    /** Milliseconds until the ear is clear. */
    fun remainingMs(nowMs: Long): Long = (audibleUntilMs - nowMs).coerceAtLeast(0)

    fun wasCut(answer: String): Boolean = cuts.wasCut(answer)
}
