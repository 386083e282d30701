package glass.relay.bridge.conversation

import glass.relay.bridge.work.WorkProposal

/**
 * One row of the conversation as the user reads it - what the list actually draws. It groups a run
 * of progress beats into a summary - a folded [Work] run, or a [Job] line when the step opened
 * one - between whatever was said around them, and writes the day a span of the transcript was
 * said on. The [Day] is computed from when the lines were sent.
 */
sealed class ConversationRow {
    /** The row's stable key - what the list tracks a row by. */
    abstract val key: String

    /** A line that is itself a step opening a job, drawn as a job line. */
    data class Job(val line: ConversationLine) : ConversationRow() {
        /**
         * The "job." prefix keeps this key apart from a Line row, whose key is the bare line id.
         */
        override val key: String get() = "job.${line.id}"
    }

    /** One line shown as it is. */
    data class Line(val line: ConversationLine) : ConversationRow() {
        override val key: String get() = line.id
    }

    /**
     * A work proposal, dropped into the chat at the moment it was raised. Not a [ConversationLine]:
     * it is merged in from the proposals passed to [ConversationRows.of].
     */
    data class Proposal(val proposal: WorkProposal) : ConversationRow() {
        /**
         * Prefixed so a proposal id cannot collide with a line id or a fold id.
         */
        override val key: String get() = "proposal.${proposal.id}"
    }

    /** A run of progress beats, folded into one summary. */
    data class Work(val fold: WorkFold) : ConversationRow() {
        override val key: String get() = fold.id
    }

    /** The day a span of the transcript was said on, written once above it. */
    data class Day(val day: ConversationDay) : ConversationRow() {
        /**
         * Prefixed like the other kinds, so a date string cannot collide with a line, job,
         * proposal or fold key.
         */
        override val key: String get() = "day.${day.key}"
    }
}
