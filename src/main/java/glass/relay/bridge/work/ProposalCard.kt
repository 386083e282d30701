package glass.relay.bridge.work

import kotlin.math.abs

/**
 * A Work proposal resolved into what its card shows, and the acts its answers send.
 */
data class ProposalCard(
        val proposal: WorkProposal,
        /** The proposal's name, else its job's name, else empty. */
        val name: String,
        /** What kind of hand this is. */
        val kicker: Kicker,
        /** The live draft when it differs from [WorkProposal.text], else that text. */
        val text: String,
        /**
         * Where the change sits, as CODE-POINT offsets into [text]. Empty when the words didn't
         * change.
         */
        val spans: List<WorkSpan>,
        /** Why it was shaped this way: what you said about the edit, else the proposal's reason, or null. */
        val why: Why?,
        val answers: List<Answer>,
) {
    /** Whether the card shows a change: spans to underline, or an undo to offer. */
    val changed: Boolean
        get() = spans.isNotEmpty() || answers.contains(Answer.Undo)

    /**
     * Whether the screen offers the mic: only for a sendable proposal that isn't a `rule`, and
     * not while voice is already open.
     */
    fun offersMic(voiceOpen: Boolean): Boolean =
            Answer.Send in answers && proposal.kind != "rule" && !voiceOpen

    /** The answers a card can offer. */
    enum class Answer {
        /** Send it as shaped. */
        Send,
        /** Open the draft for editing. */
        Edit,
        /** Revert the edit. */
        Undo,
        /** Keep a learned rule. */
        Keep,
        /** Set a learned rule aside. */
        NotNow,
        /** Take back an automatic send while its window is open. */
        TakeBack,
        ;

        /** The two answers that act on the proposal. */
        val isAct: Boolean
            get() = this == Send || this == Keep
    }

    /** What KIND of hand this is, worn on the card. */
    sealed class Kicker {
        /** A fresh job's first send. */
        data object NewJob : Kicker()

        /**
         * A job's next step. [from] names another job the step comes from; [changed] marks that
         * the words were rewritten.
         */
        data class NextStep(val ai: String, val from: String?, val changed: Boolean) : Kicker()

        /** A learned rule — not a hand, a habit. */
        data object RuleToKeep : Kicker()

        /** Pulled from [count] of your notes. */
        data class FromNotes(val count: Int) : Kicker()

        /** Sent without asking — nothing to do but take it back. */
        data object SentForYou : Kicker()
    }

    /** Why the reply was shaped this way. */
    sealed class Why {
        /** What you said about the edit. */
        data class YouSaid(val said: String) : Why()

        /** The AI's own account of its choice. */
        data class Said(val text: String) : Why()
    }

    /** How a proposal shows in the conversation. */
    sealed class InConversation {
        /** The card itself still shows. */
        data object Card : InConversation()

        /** Nothing shows. */
        data object Gone : InConversation()

        /** Shown as sent, under [name]. */
        data class Sent(val name: String) : InConversation()
    }

    /**
     * A drag counts only when it is wider than SWIPE_DISTANCE and more than twice as wide as tall.
     * dx 150 with dy 70 counts (150 > 140); with dy 80 it does not.
     */
    companion object {
        /** The drag distance a swipe must exceed to count as a decision. */
        const val SWIPE_DISTANCE = 110.0

        /** Resolves [proposal] into its card; [draft] is the live text being edited, if any. */
        fun of(
                proposal: WorkProposal,
                work: WorkBoardState = WorkBoardState(),
                aiName: String,
                draft: String? = null,
                nowMs: Long = System.currentTimeMillis(),
        ): ProposalCard {
            // A job id missing from the board leaves job null, so the name falls back to empty.
            val job = proposal.job?.let { work.jobs[it] }

            // Fallback order: the proposal's name, then the job's name, then empty.
            val name = WorkWords.words(proposal.name) ?: WorkWords.name(job) ?: ""
            val stored = proposal.text ?: ""
            // A live draft that differs from the stored text outranks the stored edit.
            val revised = draft?.let { WorkWords.words(it) }?.takeIf { it != stored }
            val sentText = revised ?: stored

            // A live revision is diffed against the stored text. Otherwise the stored edit's spans
            // are clamped, since they may run past the stored text.
            val spans = revised?.let { changedSpans(stored, it) } ?: clamped(proposal.edit?.spans ?: emptyList(), stored)
            // An edit whose original differs from the stored text counts as changed even with no
            // spans, so Undo can show with nothing underlined.
            val changed = revised != null || (proposal.edit?.spans ?: emptyList()).isNotEmpty() ||
                            (WorkWords.words(proposal.edit?.original) ?: stored) != stored
            // An automatic send wears SentForYou whatever its kind.
            val head =
                    if (proposal.state == "auto_sent") Kicker.SentForYou
                    else
                            head(proposal, work, aiName).let {
                                // Only a NextStep kicker carries the rewritten mark.
                                if (changed &&
                                                proposal.kind != "start" &&
                                                proposal.kind != "from_notes" &&
                                                proposal.kind != "rule" &&
                                                it is Kicker.NextStep
                                )
                                        it.copy(changed = true)
                                else it
                            }
            val edit = WorkWords.words(proposal.edit?.said)
            // Once the live draft diverges, what you said about the earlier edit gives way to the
            // proposal's own reason.
            val why =
                    if (revised == null && edit != null) Why.YouSaid(edit)
                    else WorkWords.words(proposal.why)?.let { Why.Said(it) }
            return ProposalCard(
                    proposal = proposal,
                    name = name,
                    kicker = head,
                    text = sentText,
                    spans = spans,
                    why = why,
                    answers = answers(proposal, changed, nowMs),
            )
        }

        internal fun head(p: WorkProposal, work: WorkBoardState, aiName: String): Kicker {
            // A blank AI name falls back to "Relay".
            val ai = WorkWords.words(aiName) ?: "Relay"
            return when (p.kind) {
                "start" -> Kicker.NewJob
                "from_notes" -> Kicker.FromNotes(p.notes?.size ?: 0)
                "rule" -> Kicker.RuleToKeep
                // The first source other than the proposal's own job names who the step comes from.
                "connect" ->
                        Kicker.NextStep(
                                ai,
                                from =
                                        (p.sources ?: emptyList())
                                                .firstOrNull { it != p.job }
                                                ?.let { work.jobs[it] }
                                                ?.let { WorkWords.name(it) },
                                changed = false,
                        )
                else -> Kicker.NextStep(ai, from = null, changed = false)
            }
        }

        /**
         * A missing sendsAt counts as 0, so an automatic send with no time offers nothing to take
         * back.
         */
        internal fun answers(p: WorkProposal, edited: Boolean, nowMs: Long): List<Answer> =
                when (p.state) {
                    "open" ->
                            when {
                                // Rules are checked before edits, so a rule never offers Undo.
                                p.kind == "rule" -> listOf(Answer.Keep, Answer.NotNow)
                                edited -> listOf(Answer.Send, Answer.Undo)
                                else -> listOf(Answer.Send, Answer.Edit)
                            }
                    // Take back only while the send window is still open.
                    "auto_sent" ->
                            if ((p.sendsAt ?: 0L) > nowMs) listOf(Answer.TakeBack)
                            else emptyList()
                    else -> emptyList()
                }

        /**
         * Whether, and how, this proposal still shows in the conversation: an open proposal, or an
         * automatic send that can still be taken back, keeps its card; a sent one shows as [Sent];
         * anything else is [Gone].
         */
        fun inConversation(
                p: WorkProposal,
                work: WorkBoardState = WorkBoardState(),
                nowMs: Long = System.currentTimeMillis(),
        ): InConversation =
                when (p.state) {
                    "open" -> InConversation.Card
                    "sent", "sent_edited", "auto_sent" ->
                            if (p.state == "auto_sent" && (p.sendsAt ?: 0L) > nowMs) InConversation.Card
                            else
                                    InConversation.Sent(
                                            WorkWords.words(p.name)
                                                    ?: p.job?.let { work.jobs[it] }?.let { WorkWords.name(it) }
                                                    ?: ""
                                    )
                    else -> InConversation.Gone
                }

        /** The [spans] to underline in [text], as char ranges. */
        fun underlined(text: String, spans: List<WorkSpan>): List<IntRange> =
                clamped(spans, text).map {
                    // Span offsets count code points, but ranges index chars, so a surrogate pair
                    // counts as two chars. In "a😀b", span (1,2) becomes chars 1 until 3. The spans
                    // are clamped first so offsetByCodePoints stays inside the text.
                    text.offsetByCodePoints(0, it.start) until text.offsetByCodePoints(0, it.end)
                }

        /**
         * Clamps [spans] to [text]'s code points, drops empty ones, and merges overlapping or
         * touching ones. Returns spans sorted by start.
         */
        fun clamped(spans: List<WorkSpan>, text: String): List<WorkSpan> {
            val n = text.codePointCount(0, text.length)
            val out = mutableListOf<WorkSpan>()
            // Sorting by start first lets each span merge only with the last kept one; e.g.
            // (0,3),(3,5),(7,9) on an 8-code-point text gives (0,5),(7,8).
            for (sp in spans.sortedBy { it.start }) {
                val start = maxOf(0, sp.start)
                val end = minOf(n, sp.end)
                // A span clamped to nothing, or given backwards, is dropped rather than kept
                // empty.
                if (start >= end) continue
                val prev = out.lastOrNull()
                // Touching spans merge too: a start equal to the previous end joins it.
                if (prev != null && start <= prev.end) {
                    // maxOf keeps the wider end, since a later-starting span can sit wholly inside
                    // the previous one.
                    out[out.size - 1] = WorkSpan(prev.start, maxOf(prev.end, end))
                } else {
                    out += WorkSpan(start, end)
                }
            }
            return out
        }

        /** A word and its code-point range. */
        private data class Token(val word: String, val start: Int, val end: Int)

        private fun words(s: String): List<Token> {
            val out = mutableListOf<Token>()
            val word = StringBuilder()
            var start = 0
            var i = 0
            /**
             * i counts code points and idx counts chars. Tokens take i so their ranges match
             * WorkSpan's code-point offsets.
             */
            var idx = 0
            while (idx < s.length) {
                val cp = s.codePointAt(idx)
                if (isSpace(cp)) {
                    if (word.isNotEmpty()) out += Token(word.toString(), start, i)
                    word.setLength(0)
                } else {
                    if (word.isEmpty()) start = i
                    word.appendCodePoint(cp)
                }
                i++
                idx += Character.charCount(cp)
            }
            /**
             * A word running to the end of the text has no space after it to close it.
             */
            if (word.isNotEmpty()) out += Token(word.toString(), start, i)
            return out
        }

        /**
         * Space separators (Zs), the controls 9 to 13, NEL and the line and paragraph separators
         * all split words.
         */
        private fun isSpace(cp: Int): Boolean =
                Character.getType(cp) == Character.SPACE_SEPARATOR.toInt() ||
                        cp in 9..13 || cp == 0x85 || cp == 0x2028 || cp == 0x2029

        /**
         * Where [new] differs from [old], word by word (a small LCS diff): the code-point spans of
         * [new]'s words outside the common sequence, neighbouring ones joined.
         */
        fun changedSpans(old: String, new: String): List<WorkSpan> {
            val oldWords = words(old).map { it.word }
            val newWords = words(new)
            // With no words in the new text there is nothing to underline, whatever the old text
            // held.
            if (newWords.isEmpty()) return emptyList()
            val n = oldWords.size
            val m = newWords.size
            // lcs[ia][ib] is the longest common word run of oldWords from ia and newWords from ib.
            // The extra zero row and column keep the ia + 1 and ib + 1 lookups inside the table.
            val lcs = Array(n + 1) { IntArray(m + 1) }
            for (ia in n - 1 downTo 0)
                    for (ib in m - 1 downTo 0)
                            lcs[ia][ib] =
                                    if (oldWords[ia] == newWords[ib].word) lcs[ia + 1][ib + 1] + 1
                                    else maxOf(lcs[ia + 1][ib], lcs[ia][ib + 1])
            // Holds indexes into newWords, never into oldWords.
            val kept = HashSet<Int>()
            var ia = 0
            var ib = 0
            while (ia < n && ib < m) {
                when {
                    oldWords[ia] == newWords[ib].word -> {
                        kept += ib
                        ia++
                        ib++
                    }
                    // On a tie the old word is skipped, so the walk follows one longest common
                    // sequence.
                    lcs[ia + 1][ib] >= lcs[ia][ib + 1] -> ia++
                    else -> ib++
                }
            }
            val spans = mutableListOf<WorkSpan>()
            newWords.forEachIndexed { i, tk ->
                if (i in kept) return@forEachIndexed
                val prev = spans.lastOrNull()
                // Neighbouring changed words join into one span that covers the gap between them.
                // A kept word between two changed ones keeps their spans apart. Old "see you at
                // noon" and new "see you at two today" give one span, (11,20).
                if (prev != null && i > 0 && (i - 1) !in kept && prev.end <= tk.start)
                        spans[spans.size - 1] = WorkSpan(prev.start, tk.end)
                else spans += WorkSpan(tk.start, tk.end)
            }
            return spans
        }

        /**
         * The act that sends [p], carrying [text] when it differs from the proposal's own text.
         * Only the lock screen is named as its source; every other reach is the phone.
         */
        fun send(
                p: WorkProposal,
                text: String? = null,
                via: Via = Via.Tap,
        ): WorkAct {
            // Text equal to the proposal's own text is sent as null, as is text WorkWords.words
            // maps to null.
            val said =
                    text?.let { WorkWords.words(it) }?.takeIf { it != p.text }
            return WorkAct(
                    action = "proposal.send",
                    via = if (via == Via.LockScreen) "lock_screen" else "phone",
                    proposal = p.id,
                    text = said,
            )
        }

        /** Asks for the proposal to be rewritten from what was [said]; null when nothing was said. */
        fun rewrite(p: WorkProposal, said: String): WorkAct? {
            val t = WorkWords.words(said) ?: return null
            return WorkAct(action = "proposal.rewrite", via = "phone", proposal = p.id, said = t)
        }

        /** Reverts the proposal's edit; null when there is none. */
        fun undo(p: WorkProposal): WorkAct? {
            // Only the presence of an edit matters here, not its spans or original.
            p.edit ?: return null // no revision to revert
            return WorkAct(action = "proposal.undo", via = "phone", proposal = p.id)
        }

        /** Dismisses the proposal, with an optional [reason] cut to 200 characters. */
        fun dismiss(p: WorkProposal, reason: String? = null): WorkAct =
                WorkAct(action = "proposal.dismiss", via = "phone", proposal = p.id, reason = reason?.let { WorkWords.words(it)?.let { t -> WorkPeek.characters(t, 200) } })

        /** Takes back an automatic send. */
        fun takeBack(p: WorkProposal): WorkAct = WorkAct(action = "proposal.take_back", via = "phone", proposal = p.id)

        /** Keep or remove a learned rule. */
        fun rule(id: String, keep: Boolean): WorkAct =
                WorkAct(action = if (keep) "proposal.rule.keep" else "proposal.rule.remove", via = "phone", rule = id)

        /**
         * What a drag of [dx] by [dy] adds up to: null while typing or holding the mic, or when the
         * drag is too short or too steep.
         */
        fun swipe(dx: Double, dy: Double, typing: Boolean = false, holdingMic: Boolean = false): Swipe? =
                if (typing || holdingMic || abs(dx) <= SWIPE_DISTANCE || abs(dx) <= 2 * abs(dy)) null
                else if (dx > 0) Swipe.Right else Swipe.Left

        /**
         * The act a swipe makes on an open proposal: right keeps a rule (null without a rule id) or
         * sends, left dismisses. Null when the proposal isn't open.
         */
        fun act(swipe: Swipe, on: WorkProposal, draft: String? = null): WorkAct? {
            // Swipes on sent, dismissed or other closed proposals do nothing.
            if (on.state != "open") return null
            // A left swipe always dismisses, with no reason given.
            return if (swipe == Swipe.Right) {
                when (on.kind) {
                    "rule" -> on.rule?.let { rule(it, true) }
                    else -> send(on, draft, via = Via.Swipe)
                }
            } else dismiss(on)
        }
    }

    /** Which way a swipe threw. */
    enum class Swipe {
        Right,
        Left,
    }

    /** How a hand reached the answer. */
    enum class Via(val wire: String) {
        Tap("tap"),
        Swipe("swipe"),
        LockScreen("lock_screen"),
        Voice("voice"),
    }
}
