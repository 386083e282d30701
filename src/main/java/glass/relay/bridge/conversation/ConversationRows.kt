package glass.relay.bridge.conversation

import glass.relay.bridge.work.ProposalCard
import glass.relay.bridge.work.WorkProposal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Turns the raw stream of [ConversationLine]s into what the user actually reads: progress beats
 * that ran between the talking, folded into one work summary.
 *
 * A *run* of step lines collapses into a single summary; the trailing run is marked as in progress
 * while the work is going.
 *
 * A step that opens a *job* does not fold away with the rest - it stands as a step line of its own.
 * See [Speaker.Work].
 *
 * A run is broken by anything said in between - you speaking, or the room replying - so the order
 * of the conversation is kept: steps, answer, steps, answer, exactly as it went.
 *
 * The day strip is drawn from when each line was sent; a line with no timestamp (`0`) opens no day.
 */
object ConversationRows {

    /**
     * @param lines the whole transcript, in order, oldest first.
     * @param working whether a run is in progress right now - passed to the trailing fold.
     * @param now the current time, in millis, that Today and Yesterday are read against.
     * @param zone the zone a day is read in; the device's own zone by default.
     * @param proposals the work proposals; those still shown in the conversation are placed into
     *   the stream at the moment they were raised, so each sits in the conversation where it was
     *   asked for.
     */
    fun of(
        lines: List<ConversationLine>,
        working: Boolean,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        proposals: List<WorkProposal> = emptyList(),
    ): List<ConversationRow> {
        val out = mutableListOf<ConversationRow>()
        val pending = mutableListOf<ConversationLine>()
        // Null until the first dated line or proposal, so that one always opens a day.
        var lastDay: String? = null
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        /* Only proposals not gone from the conversation get a card, oldest first; those with no
           creation time go last. */
        val open = proposals
            .filter { ProposalCard.inConversation(it) != ProposalCard.InConversation.Gone }
            .sortedWith(compareBy({ it.createdAt ?: Long.MAX_VALUE }, { it.id }))
        // Taken from the front only. The sort puts undated proposals at the back, so stopping at
        // the first of them leaves only those for the end.
        val due = ArrayDeque(open)

        /* Set the buffered steps down as one fold; nothing is added when none are buffered. */
        fun flush(flowing: Boolean) {
            if (pending.isEmpty()) return
            // toList copies the buffer before clear empties it. Pending only ever holds Work
            // lines, so mapNotNull drops none.
            out += ConversationRow.Work(WorkFold(pending.mapNotNull { it.work }, pending.toList(), flowing))
            pending.clear()
        }

        /* Write a day row when [at] falls on another day than the last one written. */
        fun day(at: Long) {
            if (at <= 0) return /* unknown time - no day opens over it */
            val date = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
            val key = date.toString()
            // On the same day nothing is written and the current run keeps going.
            if (key == lastDay) return
            /* A new day ends the run before it. */
            flush(false)
            out += ConversationRow.Day(ConversationDay(key, label(date, today)))
            lastDay = key
        }

        /* Place every proposal raised before [upTo] (or all of them, when [upTo] is null), with the
           day it opens; stops at the first proposal with no creation time. */
        fun flushProposals(upTo: Long?) {
            while (true) {
                val p = due.firstOrNull() ?: return
                val at = p.createdAt ?: return
                // The test is strict, so a proposal raised in the same millisecond as the line
                // goes after it.
                if (upTo != null && at >= upTo) return
                due.removeFirst()
                day(at)
                // day may already have flushed, but this flush breaks the run even when the day is
                // unchanged.
                flush(false)
                out += ConversationRow.Proposal(p)
            }
        }

        for (line in lines) {
            /* A proposal raised before this line was sent is in the chat before it. */
            if (line.at > 0) flushProposals(upTo = line.at)
            /* The day turns with the line. */
            day(line.at)
            when (line.speaker) {
                Speaker.You, Speaker.Box, Speaker.Card -> {
                    flush(false)
                    out += ConversationRow.Line(line)
                }
                Speaker.Work -> line.work?.let {
                    if (it.opensJob) {
                        /* A job opener ends the run before it and stands alone. */
                        flush(false)
                        out += ConversationRow.Job(line)
                    } else {
                        pending += line
                    }
                }
            }
        }
        /* The trailing run is the one in progress. */
        flush(working)
        /* Proposals not overtaken by a line go below everything said; those with no creation time
           come last. */
        flushProposals(upTo = null)
        // Only undated proposals remain here, and they get no day row.
        due.forEach { out += ConversationRow.Proposal(it) }
        return out
    }

    /** Today is Today, yesterday Yesterday, otherwise a date, flagged when it is in the same year. */
    fun label(date: LocalDate, now: LocalDate): DayLabel = when (date) {
        now -> DayLabel.Today
        now.minusDays(1) -> DayLabel.Yesterday
        else -> DayLabel.Date(date, date.year == now.year)
    }
}

/** The step a [Speaker.Work] line stands for; null for any other speaker. */
val ConversationLine.work: WorkStep?
    get() = if (speaker == Speaker.Work) WorkStep(text, target, job) else null
