package glass.relay.bridge.conversation

import glass.relay.bridge.attach.Attachment
import glass.relay.bridge.glasses.SentStill
import glass.relay.bridge.glasses.StillRequest
import glass.relay.bridge.glasses.Stills
import org.json.JSONObject
import kotlin.math.abs

/** Content equivalence for de-duplication (case/whitespace-insensitive). */
fun String.sameWords(other: String): Boolean = trim().lowercase() == other.trim().lowercase()

/**
 * The conversation as the bridge holds it: what you said, what the box said,
 * the work it reported and the cards it raised, kept in stamp order.
 */
class Conversation {

    /** The lines, oldest first, trimmed to [MAX_LINES]. */
    private val held = mutableListOf<ConversationLine>()

    /** Lines sent to the box and still waiting for its stamp. */
    private val awaitingSeq = LinkedHashMap<String, String>() // envelope -> line id

    /** Ids of lines heard as a bare wake word. */
    private val guesses = mutableSetOf<String>()

    /**
     * Ids of lines restored as settled that were still open when the snapshot
     * was taken; a later line may still close them.
     */
    private val unfinished = mutableSetOf<String>()

    /**
     * Reactions in flight, by envelope: the seq they went on and what you had
     * there before, so a refusal can put it back.
     */
    private val reactionsSent = mutableMapOf<String, Pair<Long, String?>>()

    /** The lines a display folds over. Oldest first. */
    val lines: List<ConversationLine> get() = held.toList()

    val isEmpty: Boolean get() = held.isEmpty()

    /** The text of the last line the box said. */
    val lastFromBox: String? get() = held.lastOrNull { it.speaker == Speaker.Box }?.text

    /**
     * Is the conversation mid-turn: the last line is yours or work, or a box
     * line that is still open?
     */
    val isWorking: Boolean get() = when (held.lastOrNull()?.speaker) {
        Speaker.You, Speaker.Work -> true
        Speaker.Box -> !held.last().settled
        Speaker.Card, null -> false
    }

    /** The highest stamp we hold — what a reconnect asks from. */
    val highestSeq: Long get() = held.mapNotNull { it.seq }.maxOrNull() ?: 0

    /**
     * What a reconnect asks for: everything after [highestSeq], and a replay
     * when there are no spoken lines yet or at least one of them is stamped.
     */
    val replayRequest: ReplayRequest
        get() {
            val said = held.filter { it.card == null }
            // A replay is asked for unless every spoken line is unstamped. Example: three local
            // lines with no stamps give false; no lines at all give true.
            val hadHistory = said.isEmpty() || said.any { it.seq != null }
            return ReplayRequest(highestSeq, hadHistory)
        }

    /** You wrote this. */
    fun wrote(text: String, at: Long): ConversationLine? =
        append(Speaker.You, text, at, settled = true)

    /**
     * A written line that may carry attachments. Without attachments it is an
     * ordinary written line.
     */
    fun wrote(text: String, at: Long, attachments: List<Attachment>): ConversationLine? {
        if (attachments.isEmpty()) return wrote(text, at)
        // A line with attachments is kept even when its text trims to empty, and is never taken as
        // an echo.
        held += ConversationLine(
            speaker = Speaker.You, text = text.trim(), at = at, settled = true, attachments = attachments,
        )
        trim()
        return held.last()
    }

    /** You said this. Settled the moment it is heard. */
    fun heard(text: String, at: Long): ConversationLine? =
        append(Speaker.You, text, at, settled = true)

    /** Heard the wake word and nothing after it: an open line, remembered as a guess. */
    fun heardBareWake(text: String, at: Long): ConversationLine? =
        append(Speaker.You, text, at, settled = false)?.also { guesses += it.id }

    /** Remember which line an envelope carried until the box stamps it. */
    fun expectSeq(envelope: String, line: String) {
        // Keep the map bounded; a line lost here can still be stamped from the replay.
        if (awaitingSeq.size >= 16) awaitingSeq.clear()
        // When the map reaches 16, it is cleared entirely before this entry is added.
        awaitingSeq[envelope] = line
    }

    /**
     * The box stamped what we sent: move the line to where its stamp says.
     * [place] refuses the stamp when another line already holds it.
     */
    fun stamp(envelope: String, seq: Long): Boolean {
        // An unknown envelope, or one cleared from the bound, stamps nothing.
        val line = awaitingSeq.remove(envelope) ?: return false
        return place(line, seq)
    }

    /** The box said this. The caller decides when it is whole — call this then. */
    fun spoke(text: String, at: Long): ConversationLine? =
        append(Speaker.Box, text, at, settled = true)

    /** A line the box reports as said, live. Returns the line it changed or added. */
    fun apply(said: SaidLine): ConversationLine? {
        // Lines with an unknown role are dropped.
        val speaker = Speaker.wire(said.role) ?: return null
        val text = said.text.trim()

        // A stamp at or above the floor is the line's identity: seen once, taken once.
        said.seq?.let { seq ->
            if (seq >= BOOT_STAMP_FLOOR && held.any { it.seq == seq }) return null
        }

        if (said.photo) {
            // A photo line without a picture is dropped.
            return photographed(said.picture ?: return null, speaker, text, said.at, said.seq)
        }
        // Checked after photos, so a photo may have empty text.
        if (text.isEmpty()) return null

        // Work lines always arrive whole and are appended as they are.
        if (speaker == Speaker.Work) {
            // Work lines skip both the echo check and the open-line search.
            held += ConversationLine(
                speaker = Speaker.Work, text = text, at = said.at, settled = true, seq = said.seq,
                target = said.target, job = said.job,
            )
            trim()
            return held.last()
        }

        // An open line of the same speaker takes the new words in place.
        openLine(speaker, said.at)?.let { i ->
            val old = held[i]
            // An arrival without a stamp keeps the stamp the line already had.
            held[i] = old.copy(text = text, settled = said.final, seq = said.seq ?: old.seq)
            // Once continued live, the line is no longer a restored leftover or a guess.
            unfinished.remove(held[i].id)
            guesses.remove(held[i].id)
            return held[i]
        }

        return append(speaker, text, said.at, settled = said.final, stamped = said.seq)
    }

    /**
     * The open line this arrival belongs with: the speaker's latest line, when
     * only the other speaker's lines (or provisional photos) follow it and it
     * is still open.
     */
    private fun openLine(speaker: Speaker, at: Long): Int? {
        if (speaker != Speaker.You && speaker != Speaker.Box) return null
        val other = if (speaker == Speaker.You) Speaker.Box else Speaker.You
        // Whether a line of the other speaker lies between.
        var crossed = false
        // Walk back from the newest line.
        for (i in held.indices.reversed()) {
            val below = held[i]
            // A photo still waiting for its bytes separates nothing.
            if (below.photo?.isProvisional == true) continue
            if (below.speaker == speaker) {
                return when {
                    // An unsettled line stays open for the box at any distance. Your line must
                    // also be within PROVISIONAL_WINDOW_MS.
                    !isOpen(below, at) -> null
                    speaker != Speaker.Box && !isCurrent(below, at) -> null
                    // A bare wake word is not reopened once the other speaker has answered.
                    crossed && below.id in guesses -> null
                    else -> i
                }
            }
            // Any line that is neither this speaker nor the other one, such as a card or work
            // line, ends the search.
            if (below.speaker != other) return null
            crossed = true
        }
        return null
    }

    /**
     * An unsettled line is open; a settled one only while it is unfinished and
     * the arrival is within [REPLAY_MATCH_WINDOW_MS] of it.
     */
    private fun isOpen(line: ConversationLine, at: Long): Boolean =
        if (!line.settled) true
        else line.id in unfinished && (at <= 0 || abs(at - line.at) <= REPLAY_MATCH_WINDOW_MS)

    /** Recent enough that an arrival still continues the line. */
    private fun isCurrent(line: ConversationLine, at: Long): Boolean =
        at <= 0 || at - line.at < PROVISIONAL_WINDOW_MS

    /**
     * Take in a replay of recent lines, cards and reactions.
     *
     * A line whose stamp is already held is skipped; otherwise it closes an
     * open line, stamps a matching unstamped one, or is inserted by its stamp.
     */
    fun merge(recent: RecentReplay) {
        // Sorted so that lines are inserted and stamped in stamp order.
        for (said in recent.lines.sortedBy { it.seq }) {
            if (held.any { it.seq == said.seq }) continue

            val speaker = Speaker.wire(said.role) ?: continue
            if (said.photo) {
                said.picture?.let { photographed(it, speaker, said.text.trim(), said.at, said.seq) }
                continue
            }
            val text = said.text.trim()
            if (text.isEmpty()) continue

            // Order matters: first try to close the speaker's open line, then stamp a loose
            // unstamped copy of the same words, and only then insert a new line.
            val closed = closing(speaker, said.seq, said.at)
            if (closed != null) {
                // The replayed text replaces whatever partial text the line held.
                held[closed] = held[closed].copy(text = text, settled = true, seq = said.seq)
                guesses.remove(held[closed].id)
                unfinished.remove(held[closed].id)
                continue
            }

            val loose = unplaced(speaker, text, said.at)
            if (loose != null) {
                // The stamp is known to be free, because lines whose stamp is already held were
                // skipped above.
                place(loose.id, said.seq)
                continue
            }

            insert(ConversationLine(
                speaker = speaker, text = text, at = said.at, settled = true, seq = said.seq,
                target = if (speaker == Speaker.Work) said.target else "",
                job = if (speaker == Speaker.Work) said.job else "",
            ))
        }
        for (card in recent.cards) apply(card)

        for (frame in recent.reactions) react(frame)

        unholdMissing(recent)

        // insert does not trim, so held may go past MAX_LINES during the loop; it is cut back once
        // here.
        trim()
    }

    /** Cards still waiting on the person. */
    val waitingCards: List<CardLine>
        get() = held.mapNotNull { it.card }.filter { it.waitsOnPerson }

    /**
     * Release cards that wait on the person but are missing from a complete
     * replay. Skipped when the replay was truncated or holds
     * [REPLAY_OPEN_CARDS] or more waiting cards.
     */
    private fun unholdMissing(recent: RecentReplay) {
        if (recent.truncated) return
        val cards = recent.cards.mapNotNull { CardLine.of(it) }
        // A replay with this many waiting cards may have been capped, so a card missing from it
        // proves nothing.
        if (cards.count { it.waitsOnPerson } >= REPLAY_OPEN_CARDS) return
        val present = cards.mapTo(HashSet()) { it.id }
        for (i in held.indices) {
            val card = held[i].card ?: continue
            if (card.waitsOnPerson && card.id !in present) {
                held[i] = held[i].copy(card = card.unheld())
            }
        }
    }

    /**
     * A card from the box. A known card is updated only by a higher `rev`, and
     * removed when it leaves the conversation; a new one is inserted by its stamp.
     */
    fun apply(card: JSONObject): ConversationLine? {
        val next = CardLine.of(card) ?: return null
        val i = held.indexOfFirst { it.card?.id == next.id }
        if (i >= 0) {
            // An equal or lower rev is stale and ignored.
            if (next.rev <= (held[i].card?.rev ?: 0)) return null
            if (next.leavesConversation) { held.removeAt(i); return null }
            held[i] = held[i].copy(text = next.title, card = next)
            return held[i]
        }
        // A card that has already left is never added.
        if (next.leavesConversation) return null

        val line = ConversationLine(
            speaker = Speaker.Card, text = next.title, at = maxOf(0, next.createdAt), settled = true,
            seq = next.seq, card = next,
        )
        insert(line)
        trim()
        // May be null when the card was inserted at the front of a full list and trim dropped it.
        return held.firstOrNull { it.id == line.id }
    }

    /**
     * Put a reaction on the stamped line it names; an empty emoji clears it.
     * The line is addressed by its stamp, never by where it sits.
     */
    fun react(frame: ReactionFrame): Boolean {
        // Cards never take reactions, even when stamped.
        val i = held.indexOfFirst { it.seq == frame.seq && it.card == null }
        if (i < 0) return false
        // An empty emoji clears the reaction.
        val theirs = frame.emoji.ifEmpty { null }
        held[i] = when (frame.by) {
            Reaction.By.Relay -> held[i].copy(reactions = held[i].reactions.copy(relay = theirs))

            Reaction.By.You -> {
                // Your reaction arrived: nothing on this line is in flight any more.
                reactionsSent.entries.removeAll { (_, q) -> q.first == frame.seq }
                held[i].copy(reactions = held[i].reactions.copy(you = theirs))
            }
        }
        return true
    }

    /**
     * Your reaction left: show it at once and remember, by envelope, what you
     * had on the line before, in case it is refused.
     */
    fun sent(reaction: ReactionFrame, envelope: String): Boolean {
        if (reaction.by != Reaction.By.You) return false
        val line = held.firstOrNull { it.seq == reaction.seq && it.card == null } ?: return false
        // Taken before react overwrites it, so a refusal can restore it.
        val before = line.reactions.you
        react(reaction)
        // Bounded by clearing everything. A refusal for a cleared envelope returns false, and the
        // shown reaction stays.
        if (reactionsSent.size >= 16) reactionsSent.clear()
        reactionsSent[envelope] = reaction.seq to before
        return true
    }

    /** The reaction was refused: put back what you had on the line before. */
    fun reactionRefused(envelope: String): Boolean {
        val (seq, before) = reactionsSent.remove(envelope) ?: return false
        val i = held.indexOfFirst { it.seq == seq && it.card == null }
        if (i < 0) return false
        held[i] = held[i].copy(reactions = held[i].reactions.copy(you = before))
        return true
    }

    companion object {
        /** Only a stamped box line that is not a card takes reactions. */
        fun canReact(line: ConversationLine): Boolean = line.speaker == Speaker.Box && line.seq != null && line.card == null

        /** Stamps at or above this identify a line; a repeat of one is dropped. */
        const val BOOT_STAMP_FLOOR = 1_000_000_000_000_000L

        /** The longest message, counted in code points. */
        const val MAX_MESSAGE_RUNES = 4_000

        /**
         * Rebuild a conversation from a snapshot: lines that left the
         * conversation are dropped, the rest settled, and those that were open
         * and stamped are kept unfinished.
         */
        fun restore(snapshot: ConversationSnapshot): Conversation? {
            // An unreadable schema gives no conversation.
            if (snapshot.schemaVersion !in ConversationSnapshot.READABLE) return null
            return Conversation().apply {
                // Lines leaving the conversation are filtered out first, so the MAX_LINES kept are
                // all shown lines.
                held += snapshot.lines.filter { it.card?.leavesConversation != true }.takeLast(MAX_LINES)
                    .map { if (it.settled) it else it.copy(settled = true) }
                // Only lines that were open and stamped stay closable. Open unstamped lines are
                // simply settled.
                unfinished += held.map { it.id }.filter { id -> snapshot.lines.any { !it.settled && it.seq != null && it.id == id } }
            }
        }

        /** What the caller may send: the text, trimmed, or why it cannot be sent. */
        fun compose(text: String, attachments: Int = 0): Composed {
            val t = text.trim()
            // Attachments allow an empty text.
            if (t.isEmpty() && attachments <= 0) return Composed.Empty
            // Counted in code points, so "a😀" counts as 2 although its length is 3.
            val n = t.codePointCount(0, t.length)
            if (n > MAX_MESSAGE_RUNES) return Composed.TooLong(n, MAX_MESSAGE_RUNES)
            return Composed.Ready(t)
        }

        /** The most lines held. */
        internal const val MAX_LINES = 200

        /** How far back and ahead a cut reaches for the box's answer. */
        internal const val CUT_LEAD_MS = 5_000L

        /** How long a provisional photo may wait before it is dropped. */
        internal const val UNCLAIMED_LOOK_TTL_MS = 60_000L

        /** How long your line stays current for an arrival to continue it. */
        internal const val PROVISIONAL_WINDOW_MS = 30_000L

        /** How far apart arrival times may be and still be held to name one line. */
        const val REPLAY_MATCH_WINDOW_MS = 120_000L

        /** Within this, the same words of yours again are an echo. */
        const val ECHO_WINDOW_MS = 10_000L

        /** A replay with this many waiting cards may not show them all. */
        internal const val REPLAY_OPEN_CARDS = 100
    }

    /**
     * An unstamped line of the speaker with the same words, close in time to
     * the arrival — or, without a time, after the last stamped line.
     */
    private fun unplaced(speaker: Speaker, text: String, atMs: Long): ConversationLine? {
        val bound = held.indexOfLast { it.seq != null }
        for (i in held.indices.reversed()) {
            val line = held[i]
            if (line.seq != null || line.speaker != speaker || !line.text.sameWords(text)) continue
            // With a time, the lines must be within REPLAY_MATCH_WINDOW_MS of each other. Without
            // one, only lines after the last stamped line can match.
            if (if (atMs > 0) abs(line.at - atMs) > REPLAY_MATCH_WINDOW_MS
                else i <= bound) continue
            return line
        }
        return null
    }

    /**
     * The speaker's latest line, if this replayed arrival closes it: still
     * open, stamped below it and close in time.
     */
    private fun closing(speaker: Speaker, seq: Long, atMs: Long): Int? {
        if (speaker != Speaker.You && speaker != Speaker.Box) return null
        val i = held.indexOfLast { it.speaker == speaker }
        if (i < 0) return null
        val line = held[i]
        if (line.settled && line.id !in unfinished) return null
        // The held line must be stamped below the arrival; an unstamped line counts as 0.
        if ((line.seq ?: 0) >= seq) return null
        if (atMs > 0 && abs(line.at - atMs) > REPLAY_MATCH_WINDOW_MS) return null
        // A bare wake word that someone has spoken after is not closed.
        if (line.id in guesses && held.subList(i + 1, held.size).any {
                it.speaker == Speaker.Box || it.speaker == Speaker.You
            }) return null
        return i
    }

    /**
     * Insert by stamp: before the first higher stamp, else after the last
     * stamped line; an unstamped line goes to the end.
     */
    private fun insert(line: ConversationLine) {
        val at = line.seq ?: run { held += line; return }
        // Unstamped lines count as 0 here, so they are never the "higher" stamp. Example: with
        // stamps [5, unstamped, 9], a line stamped 7 goes in before the 9, after the unstamped
        // line.
        val after = held.indexOfFirst { (it.seq ?: 0) > at }
        when {
            after >= 0 -> held.add(after, line)
            // With no higher stamp, the line goes right after the last stamped line. Example: with
            // [5, unstamped], a line stamped 7 lands before the unstamped line, not at the end.
            held.any { it.seq != null } -> held.add(held.indexOfLast { it.seq != null } + 1, line)
            else -> held += line
        }
    }

    /**
     * Give a line its stamp and move it to where the stamp says. Refused when
     * another line already holds the stamp or the line is gone.
     */
    private fun place(id: String, seq: Long): Boolean {
        // A stamp is held by one line at most.
        if (held.any { it.seq == seq }) return false
        val i = held.indexOfFirst { it.id == id }
        if (i < 0) return false

        // The line is taken out and reinserted, so it moves to where its stamp belongs.
        insert(held.removeAt(i).copy(seq = seq))
        return true
    }

    /**
     * A photo in the conversation. A final photo already held is skipped, and
     * one whose capture matches a provisional photo takes its place.
     */
    private fun photographed(
        photo: SaidPhoto, speaker: Speaker, text: String, at: Long, seq: Long?,
    ): ConversationLine? {
        if (!photo.isProvisional && held.any {
                // Same photo id counts as a repeat unless both lines carry different stamps.
                it.photo?.id == photo.id && (seq == null || it.seq == null || it.seq == seq)
            }) return null
        // The provisional photo for the same capture becomes the final one.
        if (!photo.isProvisional && photo.capture.isNotEmpty()) {
            held.indexOfFirst { it.photo?.isProvisional == true && it.photo.capture == photo.capture }
                .takeIf { it >= 0 }?.let {
                    held[it] = held[it].copy(photo = photo)
                    val id = held[it].id
                    // place can refuse a stamp that is already held; the photo then stays
                    // unstamped where it was.
                    if (seq != null) place(id, seq)
                    // Looked up by id because place may have moved the line.
                    return held.firstOrNull { line -> line.id == id }
                }
        }
        val line = ConversationLine(speaker = speaker, text = text, at = at, settled = true, seq = seq, photo = photo)
        insert(line)
        trim()
        return held.firstOrNull { it.id == line.id }
    }

    private fun append(speaker: Speaker, text: String, atMs: Long, settled: Boolean, stamped: Long? = null): ConversationLine? {
        val t = text.trim()
        if (t.isEmpty()) return null

        val last = held.lastOrNull()
        // The same settled words of yours again within the echo window are an
        // echo, not a new line; the echo may still bring the stamp.
        if (speaker == Speaker.You && last?.speaker == Speaker.You && last.settled && settled
            && last.text.sameWords(t) && atMs - last.at < ECHO_WINDOW_MS) {
            // The echo fills in a stamp only when the held line has none; an existing stamp is
            // kept.
            if (stamped != null && last.seq == null) {
                held[held.size - 1] = held.last().copy(seq = stamped)
            }
            return null
        }

        held += ConversationLine(speaker = speaker, text = t, at = atMs, settled = settled, seq = stamped)
        // A cut that found no answer marks the next box line, if it comes in time.
        if (speaker == Speaker.Box && cutOwedUntil > 0) {
            if (atMs <= cutOwedUntil) {
                held[held.size - 1] = held.last().copy(cut = true)
            }
            cutOwedUntil = 0
        }
        trim()
        return held.last()
    }

    /**
     * Cut the box off: mark its last answer as ending the turn when it came no
     * earlier than [CUT_LEAD_MS] before [since]. Otherwise the next box line
     * arriving up to [CUT_LEAD_MS] after [now] takes the mark.
     */
    fun cutLastAnswer(now: Long, since: Long): Boolean {
        val i = held.indexOfLast {
            it.speaker == Speaker.Box && it.text.isNotEmpty()
        }
        // Example: since = 100000 marks an answer at 95000 or later; an earlier answer leaves the
        // mark owed.
        if (i >= 0 && held[i].at >= since - CUT_LEAD_MS) {
            held[i] = held[i].copy(cut = true)
            cutOwedUntil = 0
            return true
        }
        // The next box line arriving up to now + CUT_LEAD_MS takes the mark.
        cutOwedUntil = now + CUT_LEAD_MS
        return false
    }

    /** Until when a cut is owed to the next box line; 0 when none is. */
    private var cutOwedUntil = 0L

    /**
     * Your still arrived from the glasses and was meant to be shown.
     * Returns null when it does not answer the request.
     */
    fun sent(still: SentStill, request: StillRequest, at: Long): ConversationLine? {
        // Only a still that was meant to be shown and answers this same request is added.
        if (!request.show || request.requestId != still.requestId) return null
        return looked(still.requestId, still.mime, still.bytes, at)
    }

    /**
     * A provisional photo for a capture, shown until the final one arrives.
     * Ignored when the capture is not a still key or is already held.
     */
    fun looked(capture: String, mime: String, bytes: Int, at: Long): ConversationLine? {
        // A capture that is not a still key is ignored.
        Stills.key(capture) ?: return null
        if (held.any { it.photo?.capture == capture }) return null
        val line = photographed(
            SaidPhoto(id = "", mime = mime, bytes = bytes.toLong(), capture = capture), Speaker.Box, "", at, null,
        )
        return line
    }

    /** Drop provisional photos that have waited at least [after]. */
    fun dropUnclaimedLooks(now: Long, after: Long = UNCLAIMED_LOOK_TTL_MS): Boolean =
        held.removeAll { it.photo?.isProvisional == true && now - it.at >= after }

    private fun trim() {
        // The oldest lines are dropped first.
        if (held.size > MAX_LINES) repeat(held.size - MAX_LINES) { held.removeAt(0) }
    }

    /** What to persist: every line except provisional photos. */
    fun snapshot(nowMs: Long): ConversationSnapshot =
        ConversationSnapshot(
            held.filter { it.photo?.isProvisional != true },
            nowMs,
        )
}
