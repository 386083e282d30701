/*
 * Tracks a guided first conversation as an immutable value: the chapters a user walks through, the
 * outcome recorded for each, which chapter is current, and whether the run is open, ended or left.
 * Most changes return a Moved pair holding the new conversation and a result, often a Move telling
 * the caller which chapter to open. Callers must keep the returned conversation in place of the
 * old one. Which chapters apply comes from the MeetFacts passed to each call, so the visible order
 * is recomputed every time and can shift as facts or outcomes change. The state is saved with
 * toJson and restored by fromJson, which falls back to a fresh conversation on malformed input.
 */
package glass.relay.bridge.meet

import glass.relay.bridge.accounts.CodingAccountRow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This is not a data class. Two constructor arguments are normalized into the properties below,
 * and equals, hashCode, toString and a private copy are written by hand over the normalized
 * values.
 */
class FirstConversation(
    val started: Boolean = false,
    val current: MeetChapter? = null,
    val outcomes: Map<MeetChapter, MeetOutcome> = emptyMap(),
    val ended: MeetEnd? = null,
    val reopened: Boolean = false,
    val mode: MeetMode = MeetMode.VOICE,
    textReason: MeetTextReason? = null,
    val alone: MeetChapter? = null,
    history: List<MeetChapter> = emptyList(),
    val defers: Boolean = false,
    val leftOut: List<MeetLeftOut> = emptyList(),
) {
    // Only chapters that still have an outcome stay in the history.
    val history: List<MeetChapter> = history.filter { outcomes[it] != null }

    // A text reason only means something while the conversation is in text mode.
    val textReason: MeetTextReason? = if (mode == MeetMode.TEXT) textReason else null

    /**
     * Builds the visible chapter order from the facts, then adjusts it to the outcomes so far.
     * Example: say the applying chapters are HELLO, GLASSES, VIDEO, STOP, and EARBUDS has an
     * outcome while GLASSES does not. GLASSES is replaced in place by EARBUDS. VIDEO and STOP have
     * no outcomes, so they are then dropped, which gives HELLO, EARBUDS.
     */
    fun chapters(facts: MeetFacts): List<MeetChapter> {
        // A run started by runAlone sees only its one chapter, which keeps previous, next and
        // advance confined to it.
        alone?.let { return listOf(it) }
        val ordered = Companion.chapters(facts).toMutableList()
        // A chapter that already ran takes the place of its counterpart that hasn't.
        listOf(
            MeetChapter.EARBUDS to MeetChapter.GLASSES,
            MeetChapter.GLASSES to MeetChapter.EARBUDS,
        ).forEach { (ran, clashing) ->
            if (outcomes[ran] != null && clashing in ordered && outcomes[clashing] == null) {
                ordered[ordered.indexOf(clashing)] = ran
            }
        }
        // With EARBUDS in the order, VIDEO and STOP are hidden unless they already have an
        // outcome, so recorded results stay visible.
        if (MeetChapter.EARBUDS in ordered && outcomes[MeetChapter.VIDEO] == null) {
            ordered.remove(MeetChapter.VIDEO)
        } else if (outcomes[MeetChapter.VIDEO] != null &&
            MeetChapter.VIDEO !in ordered &&
            MeetChapter.VIDEO !in facts.boxLacks &&
            MeetChapter.VIDEO in facts.drawn &&
            MeetChapter.GLASSES in ordered
        ) {
            // A VIDEO outcome recorded while VIDEO no longer applies is put back right after
            // GLASSES, but only when the facts still draw it and the box does not lack it.
            ordered.add(ordered.indexOf(MeetChapter.GLASSES) + 1, MeetChapter.VIDEO)
        }
        if (MeetChapter.EARBUDS in ordered && outcomes[MeetChapter.STOP] == null) {
            ordered.remove(MeetChapter.STOP)
        }
        return ordered
    }

    /**
     * LATER counts as an outcome, so parked chapters are not in this list.
     */
    fun remaining(facts: MeetFacts): List<MeetChapter> = chapters(
        facts = facts,
    ).filter { outcomes[it] == null }

    val isOpen: Boolean get() = started && ended == null

    /**
     * This does not look at ended, so a LEFT conversation with nothing remaining also counts as
     * complete.
     */
    fun isComplete(facts: MeetFacts): Boolean = started && remaining(facts = facts).isEmpty()

    /**
     * The finish card shows only after the user left with a chapter still to resume.
     */
    fun showsFinishCard(facts: MeetFacts): Boolean = started && ended == MeetEnd.LEFT && resumeChapter(
        facts = facts,
    ) != null

    /**
     * Prefers the next unfinished chapter. Otherwise it returns the current chapter if that one
     * has no outcome, which matters when the current chapter has dropped out of the visible order.
     */
    fun resumeChapter(facts: MeetFacts): MeetChapter? {
        next(facts = facts)?.let { return it }
        val current = this.current ?: return null
        return if (outcomes[current] == null) current else null
    }

    /**
     * A chapter parked as LATER is not shown as over; it shows as CURRENT or AHEAD like an
     * unfinished one.
     */
    fun segments(facts: MeetFacts): List<Segment> = chapters(facts = facts).map { chapter ->
        val state = when {
            outcomes[chapter] != null && outcomes[chapter] != MeetOutcome.LATER -> Segment.State.OVER
            chapter == current -> Segment.State.CURRENT
            else -> Segment.State.AHEAD
        }
        Segment(chapter = chapter, state = state)
    }

    /**
     * A conversation that is already running, not alone, with a current chapter keeps its place
     * and only takes the new mode. Any other state begins again: recorded outcomes are kept, and
     * the next unfinished chapter opens, or HELLO when none remain.
     */
    fun start(
        facts: MeetFacts,
        mode: MeetMode = MeetMode.VOICE,
        textReason: MeetTextReason? = null,
        defers: Boolean = false,
    ): FirstConversation {
        // reopened is cleared before the running check, so the early return also drops it.
        val base = copy(reopened = false).switchMode(mode, textReason).conversation
        if (base.started && base.ended == null && base.current != null && base.alone == null) {
            return base
        }
        val begun = base.copy(started = true, ended = null, alone = null, defers = defers)
        return begun.copy(current = begun.next(facts = facts) ?: MeetChapter.HELLO)
    }

    /**
     * Runs one unfinished chapter by itself after the main conversation has ended or been left.
     * The result is that chapter, or null when the call is refused: not started, still open, or
     * the chapter already has an outcome.
     */
    fun runAlone(
        chapter: MeetChapter,
        mode: MeetMode = MeetMode.VOICE,
        textReason: MeetTextReason? = null,
    ): Moved<MeetChapter?> {
        if (!started || isOpen || outcomes[chapter] != null) return Moved(this, null)
        val running = copy(
            current = chapter,
            ended = null,
            reopened = false,
            alone = chapter,
        )
        return Moved(running.switchMode(mode, textReason).conversation, chapter)
    }

    fun switchMode(next: MeetMode, textReason: MeetTextReason? = null): Moved<Boolean> {
        // Entering TEXT keeps a reason: the given one, else the existing one, else DID_NOT_OPEN.
        // Leaving TEXT drops the reason.
        val reason = if (next == MeetMode.TEXT) textReason ?: this.textReason ?: MeetTextReason.DID_NOT_OPEN else null
        if (next == this.mode && reason == this.textReason) return Moved(this, false)
        // The result is true only when the mode itself changed. A change to the reason alone
        // returns the updated conversation with false.
        return Moved(copy(mode = next, textReason = reason), next != this.mode)
    }

    /**
     * Records an outcome for a chapter once. A chapter that already has one is left alone, so a
     * repeated finish returns Stay.
     */
    fun finish(chapter: MeetChapter, outcome: MeetOutcome, facts: MeetFacts): Moved<Move> {
        if (!started || outcomes[chapter] != null) return Moved(this, Move.Stay)
        // The chapter moves to the end of history, so history follows the order in which chapters
        // were closed.
        val recorded = copy(
            outcomes = outcomes + (chapter to outcome),
            history = history.filter { it != chapter } + chapter,
        )
        // While the user is away (LEFT), the outcome is kept but nothing advances.
        if (recorded.ended == MeetEnd.LEFT) return Moved(recorded, Move.Stay)
        val cleared = recorded.copy(reopened = false)
        // Closing a chapter other than the current one only records it. The conversation moves on
        // only when the current chapter is closed, or when no chapter is current.
        if (chapter != cleared.current && cleared.current != null) {
            return Moved(cleared, Move.Stay)
        }
        return cleared.advance(facts = facts)
    }

    /**
     * Closes the current chapter as DONE when achieved, else as SKIPPED. With no current chapter,
     * nothing happens.
     */
    fun skip(facts: MeetFacts, achieved: Boolean = false): Moved<Move> {
        val current = this.current ?: return Moved(this, Move.Stay)
        return finish(current, if (achieved) MeetOutcome.DONE else MeetOutcome.SKIPPED, facts)
    }

    /**
     * Finds where back returns to: the nearest earlier visible chapter with a non-LATER outcome
     * whose preflight passes in the current mode. Once the conversation is DONE, it is the last
     * such chapter overall.
     */
    fun previous(facts: MeetFacts): MeetChapter? {
        if (!started || alone != null || ended == MeetEnd.LEFT) return null
        if (ended != MeetEnd.DONE && current == null) return null
        val ordered = chapters(facts = facts)
        // Video was already covered before glasses, so going back never lands on it.
        val fresh = if (MeetChapter.GLASSES in history) {
            // Example: for history HELLO, VIDEO, GLASSES, VIDEO sits at 1 and GLASSES at 2, so
            // fresh is true and VIDEO is not offered. With VIDEO absent, indexOf gives -1 and
            // fresh is false.
            history.indexOf(MeetChapter.GLASSES) > history.indexOf(MeetChapter.VIDEO) &&
                history.indexOf(MeetChapter.VIDEO) >= 0
        } else {
            false
        }
        fun eligible(it: MeetChapter): Boolean = outcomes[it] != null &&
            outcomes[it] != MeetOutcome.LATER &&
            it in ordered &&
            it.preflight(facts, mode) == null &&
            !(it == MeetChapter.VIDEO && fresh)
        if (ended == MeetEnd.DONE) return ordered.lastOrNull(::eligible)
        val current = this.current ?: return null
        val position = ordered.indexOf(current)
        // The current chapter may have left the visible order, and then there is no earlier
        // chapter to return to.
        if (position < 0) return null
        return ordered.subList(0, position).lastOrNull(::eligible)
    }

    sealed class Back {
        data class Chapter(val chapter: MeetChapter) : Back()
        data object Leave : Back()
        data object Stay : Back()
    }

    /**
     * Returns the previous chapter when there is one. Otherwise an open conversation is left, and
     * any other state stays as it is.
     */
    fun systemBack(facts: MeetFacts): Back {
        previous(facts = facts)?.let { return Back.Chapter(it) }
        return if (isOpen) Back.Leave else Back.Stay
    }

    fun back(facts: MeetFacts): Moved<Move> {
        val chapter = previous(facts = facts) ?: return Moved(this, Move.Stay)
        return reopen(chapter, facts = facts)
    }

    /**
     * Reopening clears the chapter's outcome and history entry and makes it current. Because ended
     * is cleared, this also reopens a conversation that had ended as DONE.
     */
    fun reopen(chapter: MeetChapter, facts: MeetFacts): Moved<Move> {
        if (!started || alone != null || ended == MeetEnd.LEFT || outcomes[chapter] == null ||
            chapter !in chapters(facts = facts)
        ) {
            return Moved(this, Move.Stay)
        }
        val again = copy(
            current = chapter,
            outcomes = outcomes - chapter,
            ended = null,
            reopened = false,
            history = history.filter { it != chapter },
        )
        return Moved(again, Move.Open(chapter))
    }

    /**
     * While GLASSES is current, marks VIDEO as DONE and appends it to history; current stays
     * GLASSES. Returns null when GLASSES is not current, VIDEO already has an outcome, or VIDEO is
     * not visible.
     */
    fun videoHadInGlasses(facts: MeetFacts): FirstConversation? {
        if (!started || current != MeetChapter.GLASSES || outcomes[MeetChapter.VIDEO] != null) return null
        if (MeetChapter.VIDEO !in chapters(facts = facts)) return null
        return copy(
            outcomes = outcomes + (MeetChapter.VIDEO to MeetOutcome.DONE),
            history = history.filter { it != MeetChapter.VIDEO } + MeetChapter.VIDEO,
        )
    }

    /**
     * Once GLASSES has an outcome, an unfinished VIDEO comes next regardless of order. Without
     * scanReady, chapters that need a scan are passed over for the first one that doesn't. If
     * every remaining chapter needs a scan, the first remaining one is used.
     */
    fun next(facts: MeetFacts): MeetChapter? {
        val upcoming = remaining(facts = facts)
        if (outcomes[MeetChapter.GLASSES] != null && MeetChapter.VIDEO in upcoming) return MeetChapter.VIDEO
        if (facts.scanReady) return upcoming.firstOrNull()
        return upcoming.firstOrNull { !it.needsScan }
            ?: upcoming.firstOrNull()
    }

    /**
     * Moves off a just-closed chapter. Once scanning is ready, a LATER chapter comes back first,
     * unless VIDEO is pending after GLASSES.
     */
    private fun advance(facts: MeetFacts): Moved<Move> {
        comesBack(facts = facts)?.let { parked ->
            if (next(facts = facts) != MeetChapter.VIDEO || outcomes[MeetChapter.GLASSES] == null) {
                // The parked chapter loses its LATER outcome, so it counts as unfinished again.
                val resumed = copy(
                    current = parked,
                    outcomes = outcomes - parked,
                    history = history.filter { it != parked },
                )
                return Moved(resumed, Move.Open(parked))
            }
        }
        var conversation = this
        // Each pass gives one more chapter an outcome, so the loop ends with either an opened
        // chapter or End.
        while (true) {
            val chapter = conversation.next(facts = facts)
            // With nothing left, the conversation ends as DONE and current becomes null.
            if (chapter == null) return Moved(conversation.copy(current = null, ended = MeetEnd.DONE), Move.End)
            // A chapter that can't run now is skipped and noted as left out.
            val reason = chapter.preflight(facts, conversation.mode)
                ?: return Moved(conversation.copy(current = chapter), Move.Open(chapter))
            // Chapters skipped here are not put in history. Their reasons wait in leftOut until
            // takeLeftOut drains them.
            conversation = conversation.copy(
                outcomes = conversation.outcomes + (chapter to MeetOutcome.SKIPPED),
                leftOut = conversation.leftOut + MeetLeftOut(chapter, reason),
            )
        }
    }

    /**
     * Returns the first visible chapter parked as LATER, but only once the facts report scanning
     * ready. Before that, parked chapters stay parked.
     */
    fun comesBack(facts: MeetFacts): MeetChapter? = when {
        !facts.scanReady -> null
        else -> chapters(facts = facts).firstOrNull { outcomes[it] == MeetOutcome.LATER }
    }

    /**
     * Uses enum order with no facts filter, so this can include chapters that are not currently
     * visible.
     */
    val laterChapters: List<MeetChapter>
        get() = MeetChapter.entries.filter { outcomes[it] == MeetOutcome.LATER }

    /**
     * Hands out the queued left-out notices once and clears them. toJson does not write leftOut,
     * so the notices don't survive a save.
     */
    fun takeLeftOut(): Moved<List<MeetLeftOut>> =
        Moved(copy(leftOut = emptyList()), leftOut)

    /**
     * When a fact change removes the current chapter from the visible order, moves on without
     * recording an outcome for it; otherwise returns Stay.
     */
    fun refit(facts: MeetFacts): Moved<Move> {
        val current = this.current
        if (!isOpen || current == null || current in chapters(facts = facts)) return Moved(this, Move.Stay)
        return advance(facts = facts)
    }

    /**
     * Only an open conversation can be left. LEFT keeps current and outcomes so that resume can
     * pick up.
     */
    fun leave(): FirstConversation = if (isOpen) copy(ended = MeetEnd.LEFT) else this

    /**
     * Picks up after leave. If the chapter to resume is STOP and its preflight now gives a reason,
     * STOP is closed as SKIPPED with that reason noted, and the chapter after it is resumed
     * instead. Returns null, leaving the conversation LEFT, when it was not LEFT or nothing is
     * left to resume.
     */
    fun resume(facts: MeetFacts): Moved<MeetChapter?> {
        if (!started || ended != MeetEnd.LEFT) return Moved(this, null)
        val owed = if (resumeChapter(facts = facts) == MeetChapter.STOP) {
            MeetChapter.STOP.preflight(facts, mode)
        } else {
            null
        }
        val cleared = if (owed != null) {
            copy(
                outcomes = outcomes + (MeetChapter.STOP to MeetOutcome.SKIPPED),
                leftOut = leftOut + MeetLeftOut(MeetChapter.STOP, owed),
            )
        } else {
            this
        }
        val chapter = cleared.resumeChapter(facts) ?: return Moved(cleared, null)
        return Moved(cleared.copy(current = chapter, ended = null, reopened = false), chapter)
    }

    /**
     * Called on launch. An open conversation is marked reopened, and a left, non-alone
     * conversation whose current chapter is unfinished is reopened in place. The result says
     * whether either happened.
     */
    fun launched(): Moved<Boolean> {
        if (isOpen) return Moved(copy(reopened = true), true)
        val current = this.current
        val left = started && ended == MeetEnd.LEFT && alone == null && current != null && outcomes[current] == null
        if (!left) return Moved(this, false)
        return Moved(copy(ended = null, reopened = true), true)
    }

    /**
     * Lets a voice jump move current to another unfinished, visible chapter. It never jumps to
     * HELLO, and not while running alone or once the current chapter is done. The chapter jumped
     * away from gets no outcome.
     */
    fun followVoice(chapter: MeetChapter, facts: MeetFacts, currentDone: Boolean): Moved<Move> {
        val current = this.current
        val follow = isOpen && alone == null && current != null &&
            chapter != current &&
            chapter != MeetChapter.HELLO &&
            outcomes[chapter] == null &&
            chapter in chapters(facts = facts) &&
            !currentDone
        if (!follow) return Moved(this, Move.Stay)
        return Moved(copy(current = chapter), Move.Open(chapter))
    }

    /**
     * Handles a chapter closed from its box. SKIPPED, or LATER for any chapter but KNOW, sets the
     * chapter aside through finish, even when it is current. Any other outcome for the current
     * chapter is ignored, and the chapter stays open. For a non-current chapter, while another is
     * current, the outcome is only recorded.
     */
    fun boxEnded(chapter: MeetChapter, outcome: MeetOutcome, facts: MeetFacts): Moved<Move> {
        val setsAside = outcome == MeetOutcome.SKIPPED ||
            (outcome == MeetOutcome.LATER && chapter != MeetChapter.KNOW)
        if (chapter == current && current != null && !setsAside) return Moved(this, Move.Stay)
        return finish(chapter, outcome, facts = facts)
    }

    /**
     * While the conversation sits on HELLO, jumps straight to a held chapter. Every visible
     * chapter before it must be closed, closed from its box, or be STOP. Passed chapters without
     * an outcome take their box outcome or SKIPPED and join history. Example: for a visible order
     * of HELLO, STOP, then the target, with a box outcome DONE for HELLO, HELLO closes as DONE and
     * STOP as SKIPPED before the target opens.
     */
    fun resumeHeld(
        chapter: MeetChapter,
        boxEnded: Map<MeetChapter, MeetOutcome>,
        untouched: Boolean,
        facts: MeetFacts,
    ): Moved<Move> {
        if (!isOpen || alone != null || current != MeetChapter.HELLO) return Moved(this, Move.Stay)
        if (!untouched || chapter == MeetChapter.HELLO || outcomes[chapter] != null) return Moved(this, Move.Stay)
        val visible = chapters(facts = facts)
        val stop = visible.indexOf(chapter)
        if (stop < 0) return Moved(this, Move.Stay)
        val passed = visible.subList(0, stop)
        val mayAdvance = passed.all { earlier ->
            outcomes[earlier] != null || boxEnded[earlier] != null || earlier == MeetChapter.STOP
        }
        if (!mayAdvance) return Moved(this, Move.Stay)
        var closed = outcomes
        var stack = history
        passed.forEach { earlier ->
            if (closed[earlier] == null) {
                closed = closed + (earlier to (boxEnded[earlier] ?: MeetOutcome.SKIPPED))
                stack = stack.filter { it != earlier } + earlier
            }
        }
        val resumed = copy(
            current = chapter,
            outcomes = closed,
            reopened = false,
            history = stack,
        )
        return Moved(resumed, Move.Open(chapter))
    }

    /**
     * Closes the current chapter. If finish opened another chapter, the chapter voice is on
     * replaces it when that one is unfinished, visible, not HELLO and not already the new current.
     * Chapters skipped by preflight during that advance keep their SKIPPED outcomes.
     */
    fun continueOn(
        facts: MeetFacts,
        outcome: MeetOutcome = MeetOutcome.DONE,
        voiceOn: MeetChapter? = null,
    ): Moved<Move> {
        val current = this.current ?: return Moved(this, Move.Stay)
        val advanced = finish(current, outcome, facts = facts)
        val state = advanced.conversation
        if (advanced.result is Move.Open && voiceOn != null && voiceOn != state.current &&
            voiceOn != MeetChapter.HELLO && state.outcomes[voiceOn] == null &&
            voiceOn in state.chapters(facts = facts)
        ) {
            return Moved(state.copy(current = voiceOn), Move.Open(voiceOn))
        }
        return advanced
    }

    /**
     * Writes only set values. Nulls are omitted, reopened and defers appear only when true,
     * history only when non-empty, and leftOut is never written. fromJson reads the same keys with
     * matching defaults.
     */
    fun toJson(): String {
        val json = JSONObject()
        json.put("started", started)
        current?.let { json.put("current", it.wire) }
        json.put(
            "outcomes",
            JSONObject().apply {
                outcomes.forEach { (chapter, outcome) -> put(chapter.wire, outcome.wire) }
            },
        )
        ended?.let { json.put("ended", it.wire) }
        if (reopened) json.put("reopened", true)
        json.put("mode", mode.wire)
        textReason?.let { json.put("text_reason", it.wire) }
        alone?.let { json.put("alone", it.wire) }
        if (history.isNotEmpty()) json.put("history", JSONArray(history.map { it.wire }))
        if (defers) json.put("defers", true)
        return json.toString()
    }

    private fun copy(
        started: Boolean = this.started,
        current: MeetChapter? = this.current,
        outcomes: Map<MeetChapter, MeetOutcome> = this.outcomes,
        ended: MeetEnd? = this.ended,
        reopened: Boolean = this.reopened,
        mode: MeetMode = this.mode,
        textReason: MeetTextReason? = this.textReason,
        alone: MeetChapter? = this.alone,
        history: List<MeetChapter> = this.history,
        defers: Boolean = this.defers,
        leftOut: List<MeetLeftOut> = this.leftOut,
    ): FirstConversation = FirstConversation(
        started,
        current,
        outcomes,
        ended,
        reopened,
        mode,
        textReason,
        alone,
        history,
        defers,
        leftOut,
    )

    /**
     * Holds the normalized fields in constructor order. equals and hashCode compare this list, so
     * two conversations are equal when all eleven values match.
     */
    private val parts: List<Any?>
        get() = listOf(
            started,
            current,
            outcomes,
            ended,
            reopened,
            mode,
            textReason,
            alone,
            history,
            defers,
            leftOut,
        )

    override fun equals(other: Any?): Boolean = other is FirstConversation && other.parts == parts

    override fun hashCode(): Int = parts.hashCode()

    override fun toString(): String =
        "FirstConversation(started=$started, current=$current, outcomes=$outcomes, ended=$ended, " +
            "reopened=$reopened, mode=$mode, textReason=$textReason, alone=$alone, history=$history, " +
            "defers=$defers, leftOut=$leftOut)"

    /** A chapter and where it stands in the conversation. */
    data class Segment(
        val chapter: MeetChapter,
        val state: State,
    ) {
        enum class State { OVER, CURRENT, AHEAD }

        val nameKey: String get() = chapter.nameKey
    }

    /**
     * Pairs the new conversation with the call's result.
     */
    data class Moved<T>(val conversation: FirstConversation, val result: T)

    /**
     * What the conversation should do next. [Open] tells the caller a chapter begins.
     */
    sealed class Move {
        data class Open(val chapter: MeetChapter) : Move()
        data object End : Move()
        data object Stay : Move()
    }

    companion object {
        /** Preferences key the conversation is stored under. */
        const val PREFS_KEY = "meet.conversation"

        /** Title key for when the first conversation is done. */
        const val DONE_TITLE_KEY = "meet_all_set"

        /** Line key for finishing setup. */
        const val FINISH_LINE_KEY = "meet_finish_setting_up"

        /**
         * Restores toJson output. Blank input or any JSON error, including a value of the wrong
         * type, yields a fresh conversation, while unknown names are dropped without failing. TEXT
         * mode without a stored reason gets DID_NOT_OPEN, matching switchMode.
         */
        fun fromJson(raw: String?): FirstConversation {
            if (raw.isNullOrBlank()) return FirstConversation()
            return try {
                val json = JSONObject(raw)
                val prevMode = MeetMode.of(json.text("mode")) ?: MeetMode.VOICE
                val out = buildMap<MeetChapter, MeetOutcome> {
                    json.objectOrNull("outcomes")?.let { map ->
                        map.keys().forEach { key ->
                            val value = map.get(key)
                            // A null outcome value is skipped, but a non-string value throws and
                            // discards the whole saved state.
                            if (value == JSONObject.NULL) return@forEach
                            val name = value as? String ?: throw JSONException("outcome")
                            // Unknown chapter keys and unknown outcome names are dropped one by
                            // one.
                            val chapter = MeetChapter.of(key) ?: return@forEach
                            MeetOutcome.of(name)?.let { put(chapter, it) }
                        }
                    }
                }
                FirstConversation(
                    started = json.flag("started") ?: false,
                    current = MeetChapter.of(json.text("current")),
                    outcomes = out,
                    ended = MeetEnd.of(json.text("ended")),
                    reopened = json.flag("reopened") ?: false,
                    mode = prevMode,
                    textReason = if (prevMode == MeetMode.TEXT) {
                        MeetTextReason.of(json.text("text_reason")) ?: MeetTextReason.DID_NOT_OPEN
                    } else {
                        null
                    },
                    alone = MeetChapter.of(json.text("alone")),
                    history = json.texts("history").mapNotNull { MeetChapter.of(it) },
                    defers = json.flag("defers") ?: false,
                )
            } catch (e: JSONException) {
                FirstConversation()
            }
        }

        /**
         * Lists every enum entry whose applies accepts the facts, in enum order. The instance
         * chapters method builds on this list.
         */
        fun chapters(facts: MeetFacts): List<MeetChapter> = MeetChapter.entries.filter { it.applies(facts) }

        /**
         * Whether the chapter's own test counts it as achieved. Chapters without a test answer false.
         */
        fun achieved(
            chapter: MeetChapter?,
            board: MeetBoard,
            accounts: List<CodingAccountRow>,
            plansTold: Collection<String>,
        ): Boolean = when (chapter) {
            null -> false
            // A missing card, or a card of another type, passes null to the test.
            MeetChapter.TIMEBACK -> MeetTimeBack.achieved(board.cards[chapter] as? MeetCard.TimeBack)
            // Rows are built from the SMARTER card and the accounts, then checked against the
            // plans already told.
            MeetChapter.SMARTER -> MeetSmarter.achieved(
                MeetSmarter.rows(
                    board.cards[chapter] as? MeetCard.Smarter,
                    accounts,
                ),
                plansTold,
            )
            else -> false
        }

        // Readers that treat a missing or null key as absent and a value of the wrong type as an error.
        private fun JSONObject.present(key: String): Any? = if (has(key)) {
            get(key).takeIf { it != JSONObject.NULL }
        } else {
            null
        }

        /**
         * A non-string value throws JSONException, which fromJson catches.
         */
        private fun JSONObject.text(key: String): String? = present(key)?.let { it as? String ?: throw JSONException(key) }

        private fun JSONObject.flag(key: String): Boolean? = present(key)?.let { it as? Boolean ?: throw JSONException(key) }

        /**
         * Every array element must be a string; one bad element fails the whole read.
         */
        private fun JSONObject.texts(key: String): List<String> = present(key)?.let { value ->
            val array = value as? JSONArray ?: throw JSONException(key)
            (0 until array.length()).map { array.get(it) as? String ?: throw JSONException(key) }
        } ?: emptyList()

        private fun JSONObject.objectOrNull(key: String): JSONObject? = present(key)?.let {
            it as? JSONObject ?: throw JSONException(key)
        }
    }
}
