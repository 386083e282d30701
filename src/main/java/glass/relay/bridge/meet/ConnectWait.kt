package glass.relay.bridge.meet

import glass.relay.bridge.accounts.AccountsErrand
import glass.relay.bridge.accounts.CodingAccountRow
import glass.relay.bridge.accounts.Said
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventOutcome
import glass.relay.bridge.diagnostics.AppEventValue
import glass.relay.bridge.diagnostics.AppEvents
import glass.relay.bridge.diagnostics.ConnectTrail
import glass.relay.bridge.link.LinkException

/**
 * The clock that scores the connect buttons: a tap that has not answered inside [DEADLINE_MS]
 * counts as stalled, and callers poll [observe] each frame so the timeout is recorded.
 *
 * It reads the link vocabulary (ask/answered/settle/refuse) but owns its clock, its records,
 * and what refusal means.
 */
class ConnectWait private constructor(
    private val recording: Recording,
    private val events: AppEvents?
) {
    /** One errand's life: idle, waiting for its answer, or stalled past the deadline or refused. */
    enum class State { IDLE, WAITING, STALLED }
    /**
     * Each key maps to the time its tap went out. Insertion order is kept, so observe and leave
     * walk taps in the order they were asked.
     */
    private val asked = LinkedHashMap<String, Long>()
    // An answered tap keeps its mark here, apart from the asked ones, until it settles.
    private val opened = HashMap<String, Long>()
    // The refusal a stalled tap shows, kept to its errand so a later tap cannot inherit a line
    // that was never about her.
    private val refusals = HashMap<String, Said>()
    // The outcome already recorded for a tap, so a later answer records at most a late Ok.
    private val said = HashMap<String, AppEventOutcome>()

    /** How many times each key has been asked; sent with every ConnectBegin. */
    private val attempts = HashMap<String, Int>()

    constructor() : this(Recording.Nothing, null)

    /**
     * The attempt counts and the recording are left out, so two clocks holding the same marks
     * compare equal even if their attempt counts differ.
     */
    override fun equals(other: Any?) = other is ConnectWait &&
        other.asked == asked && other.opened == opened &&
        other.said == said && other.refusals == refusals

    override fun hashCode() =
        arrayOf(asked, opened, said, refusals).contentHashCode()

    /**
     * A tap goes out: start its clock. A re-tap over a tap with no outcome records the old one
     * as Cancelled first, and the attempt count goes up.
     */
    fun ask(key: String, atMs: Long) {
        // The earlier mark may be asked or answered. Either one is closed as Cancelled only if no
        // outcome has been recorded for it yet.
        val prior = asked[key] ?: opened[key]
        if (prior != null && this.said[key] == null) {
            record(key, AppEventOutcome.Cancelled, atMs - prior)
        }
        // The key is cleared from every map before the new mark is set, so the new tap can time
        // out or be refused afresh. The attempt count is never reset.
        opened.remove(key)
        asked[key] = atMs
        refusals.remove(key)
        said.remove(key)
        val attempt = (attempts[key] ?: 0) + 1
        attempts[key] = attempt
        val rec = recording
        if (rec is Recording.Connect) {
            events?.record(
                AppEventKind.ConnectBegin, events.currentScreen, rec.name,
                fields = mapOf(
                    "toolkit" to AppEventValue.id(ConnectTrail.toolkit(key)),
                    "attempt" to AppEventValue.count(attempt)
                )
            )
        }
    }

    /** The tap was answered: its mark moves from asked to opened. Without a Connect recording it settles at once. */
    fun answered(key: String, atMs: Long = nowMs()) {
        // Without a Connect recording, record does nothing, so settling here only drops the mark.
        if (recording !is Recording.Connect) {
            settle(key, atMs)
            return
        }
        // The original ask time moves across, so ConnectEnd measures from the tap and not from the
        // answer. A key that is not asked is left untouched.
        asked.remove(key)?.let { opened[key] = it }
    }

    /**
     * Lane truth landed for it: close its mark and record the outcome. If a Timeout or Cancelled
     * was already recorded, a later Ok is recorded once more, marked late.
     */
    fun settle(key: String, atMs: Long = nowMs(), outcome: AppEventOutcome = AppEventOutcome.Ok) {
        refusals.remove(key)
        // A key with no open mark is ignored, apart from losing its refusal.
        val began = asked.remove(key) ?: opened.remove(key) ?: return
        // With no earlier outcome, the given one is recorded. After a Failed, nothing more is
        // recorded. Example: asked at 0, timed out at 15000, settled Ok at 18000 gives a second
        // ConnectEnd of Ok, 18000 ms, marked late.
        val lost = said.remove(key) ?: run {
            record(key, outcome, atMs - began)
            return
        }
        if (outcome == AppEventOutcome.Ok &&
            (lost == AppEventOutcome.Timeout || lost == AppEventOutcome.Cancelled)) {
            record(key, AppEventOutcome.Ok, atMs - began, late = true)
        }
    }

    /**
     * A command that will not reach its truth: the line flips to the caller's words, only while
     * it is still asked and, when given, [askedAtMs] matches its mark.
     */
    fun refuse(key: String, sentence: String?, askedAtMs: Long? = null, atMs: Long = nowMs()) =
        refuse(key, cleaned(sentence) ?: SENTENCE, askedAtMs, atMs)

    fun refuse(key: String, sentence: Said, askedAtMs: Long? = null, atMs: Long = nowMs()) {
        // Only a tap still waiting for its answer can be refused. An answered one is not.
        val asked = this.asked[key] ?: return
        // A refusal meant for an earlier tap is dropped once a re-tap has moved the mark.
        if (askedAtMs != null && askedAtMs != asked) return
        refusals[key] = sentence
        // The shown line is always replaced, but the outcome is recorded at most once.
        if (said[key] == null) {
            said[key] = AppEventOutcome.Failed
            record(key, AppEventOutcome.Failed, atMs - asked)
        }
    }

    /**
     * Poll it each frame: a tap asked at least [DEADLINE_MS] ago, with no outcome yet and still
     * [waiting], records a Timeout now.
     */
    fun observe(nowMs: Long, waiting: (key: String) -> Boolean = { true }) {
        // A copy is walked so that changes to asked made during the callback cannot break the
        // iteration.
        asked.entries.toList().forEach { (key, askedAtMs) ->
            if (said[key] != null || nowMs - askedAtMs < DEADLINE_MS) return@forEach
            // The callback is only consulted for taps already overdue. Example: asked at 1000,
            // polled at 16000, gives 15000 ms, which counts.
            if (!waiting(key)) return@forEach
            // This is set under every recording, so each tap times out at most once.
            said[key] = AppEventOutcome.Timeout
            when (val rec = recording) {
                Recording.Nothing -> {}
                // Stalls only records the stall; Connect also closes the attempt as Timeout.
                is Recording.Stalls -> events?.record(
                    AppEventKind.UiStall, events.currentScreen, rec.name,
                    ms = (nowMs - askedAtMs).coerceAtLeast(0)
                )
                is Recording.Connect -> {
                    events?.record(
                        AppEventKind.UiStall, events.currentScreen, rec.name,
                        ms = (nowMs - askedAtMs).coerceAtLeast(0),
                        fields = mapOf("toolkit" to AppEventValue.id(ConnectTrail.toolkit(key)))
                    )
                    record(key, AppEventOutcome.Timeout, nowMs - askedAtMs)
                }
            }
        }
    }

    /**
     * The band closed under its taps: every open clock without an outcome records Cancelled.
     * A tap whose outcome is already recorded stays as it was.
     */
    fun leave(atMs: Long = nowMs()) {
        // Answered and asked keys never overlap, because ask and answered move a key from one map
        // to the other. The marks stay after this, so a later Ok settle still records a late Ok.
        val toSettle = LinkedHashMap<String, Long>().apply {
            putAll(opened)
            putAll(asked)
        }
        toSettle.forEach { (key, started) ->
            if (said[key] != null) return@forEach
            said[key] = AppEventOutcome.Cancelled
            record(key, AppEventOutcome.Cancelled, atMs - started)
        }
    }

    /** Records the ConnectEnd, only under a Connect recording. */
    private fun record(
        key: String, outcome: AppEventOutcome, ms: Long, late: Boolean = false
    ) {
        // A negative duration, as from a clock that stepped back, is recorded as 0.
        val rec = recording as? Recording.Connect ?: return
        val events = events ?: return
        events.record(
            AppEventKind.ConnectEnd, events.currentScreen, rec.name, outcome,
            ms = ms.coerceAtLeast(0),
            fields = buildMap {
                put("toolkit", AppEventValue.id(ConnectTrail.toolkit(key)))
                if (late) put("late", AppEventValue.flag(true))
            }
        )
    }

    /** Asked and not yet answered. */
    fun isAsked(key: String): Boolean = key in asked
    /** Asked or answered, and not yet settled. */
    fun isOpen(key: String): Boolean = key in asked || key in opened

    /**
     * An answered tap is no longer asked, so it reads IDLE. A refused tap reads STALLED before its
     * deadline.
     */
    fun state(key: String, nowMs: Long): State = when {
        !isAsked(key) -> State.IDLE
        key in refusals || nowMs - asked.getValue(key) >= DEADLINE_MS -> State.STALLED
        else -> State.WAITING
    }

    /** What the register flips to for it. The stock verse until the caller's own is offered. */
    fun line(key: String): Said = refusals[key] ?: SENTENCE

    /** The scene's family code: a refusal among the stalled errands wins over a plain no-answer. */
    fun shownError(stalled: List<String>): String =
        if (stalled.any { it in refusals }) "connect.refused" else "connect.no_answer"

    /** Earliest future deadline among the asked taps that were not refused. */
    fun nextDeadline(nowMs: Long): Long? = asked
        .filterKeys { it !in refusals }
        .values
        .map { it + DEADLINE_MS }
        .filter { it > nowMs }
        .minOrNull()

    /**
     * Maps each row phase onto the clock. Starting opens a clock only when none is open; Off
     * cancels only an answered one.
     */
    fun follow(row: CodingAccountRow, atMs: Long = nowMs()) {
        val key = row.vendor
        when (row.phase) {
            // A tap still waiting for its answer keeps running through Off.
            CodingAccountRow.Phase.Off -> if (key in opened) {
                settle(key, atMs, AppEventOutcome.Cancelled)
            }
            CodingAccountRow.Phase.Waiting, CodingAccountRow.Phase.Finishing -> answered(key, atMs)
            CodingAccountRow.Phase.Connected -> settle(key, atMs, AppEventOutcome.Ok)
            CodingAccountRow.Phase.Failed -> settle(key, atMs, AppEventOutcome.Failed)
            // A repeated Starting does not restart the clock or raise the attempt count.
            CodingAccountRow.Phase.Starting ->
                if (!isOpen(key)) ask(key, atMs)
        }
    }

    companion object {
        /** How long a tap may wait for its answer. */
        const val DEADLINE_MS = 15_000L

        // The stock line when no caller's words are usable.
        val SENTENCE: Said = Said.Key("accounts_didnt_connect")

        const val RETRY_KEY = "connect_try_again"

        /** Records ConnectBegin, ConnectEnd and stalls under [name]. */
        fun recording(
            name: String, events: AppEvents = AppEvents.shared
        ): ConnectWait = ConnectWait(Recording.Connect(name), events)

        /** Records only the UiStall events under [name]. */
        fun recordingStalls(
            name: String, events: AppEvents = AppEvents.shared
        ): ConnectWait = ConnectWait(Recording.Stalls(name), events)

        fun nowMs() = System.currentTimeMillis()

        /**
         * A [LinkException] with [LinkException.Code.Refused] yields its cleaned message, or the
         * stock line; anything else is null.
         */
        fun refusal(error: Throwable): Said? {
            val link = error as? LinkException ?: return null
            if (link.code != LinkException.Code.Refused) return null
            return cleaned(link.message) ?: SENTENCE
        }

        /**
         * Keeps a message only if it reads as a sentence (it has a space) and is not the generic
         * box refusal; its first letter is capitalised.
         */
        fun cleaned(raw: String?): Said? {
            // The generic line is matched exactly, after trimming and with case counted. A single
            // word is dropped.
            val sentence = raw?.trim()?.takeIf { " " in it && it != "the box refused that frame" }
                ?: return null
            // For example, "bad token given" becomes "Bad token given".
            return Said.Box(sentence.replaceFirstChar { it.uppercase() })
        }
    }

    // What this clock records: connect attempts, stalls only, or nothing.
    private sealed class Recording {
        data class Connect(val name: String) : Recording()
        data class Stalls(val name: String) : Recording()
        data object Nothing : Recording()
    }
}

/**
 * A Waiting errand past [ConnectWait.DEADLINE_MS] becomes Refused with the stock line, marked
 * expired; otherwise null.
 */
fun AccountsErrand.expire(nowMs: Long): AccountsErrand? {
    // This uses the same deadline and the same at-or-past test as observe.
    val expired = state is AccountsErrand.State.Waiting &&
        nowMs - askedAtMs >= ConnectWait.DEADLINE_MS
    if (!expired) return null
    return copy(
        state = AccountsErrand.State.Refused(ConnectWait.SENTENCE),
        timedOut = true
    )
}
