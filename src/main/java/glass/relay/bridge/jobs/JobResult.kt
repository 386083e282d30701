package glass.relay.bridge.jobs

/** A finished session's result card, taken from a [DoneCard]. */
data class JobResult(
    /** What was delivered, or null when the card has no such field. */
    val delivered: String?,
    /** Where it landed; empty when the card declared none. */
    val links: List<DoneLink>,
    /** What was not done, or null. */
    val notDone: String?,
    /** What needs the operator's decision, or null. */
    val needsYou: String?,
) {
    companion object {
        /** Null when the card carries none of the fields. */
        fun of(card: DoneCard): JobResult? {
            val result = JobResult(card.delivered, card.deliveredLinks, card.notDone, card.needsYou)
            // A card whose only field is an empty links list also counts as empty.
            if (result.delivered == null && result.links.isEmpty() && result.notDone == null && result.needsYou == null) {
                return null
            }
            return result
        }

        /** Slack subtracted from the work start time. */
        const val CLOCK_SLACK_MS = 5_000L

        /** Window before the last activity used when no work start time is known. */
        const val WRITTEN_AFTER_MS = 30_000L

        /** The earliest finish time a card may have to count for this job: the work start less
         *  [CLOCK_SLACK_MS], else the last activity less [WRITTEN_AFTER_MS], else no bound. */
        fun notBefore(atWorkSinceMs: Long?, lastActiveMs: Long): Long? {
            // Example: a start of 100_000 gives 95_000. A start of zero or below counts as unknown
            // and falls through.
            if (atWorkSinceMs != null && atWorkSinceMs > 0) return atWorkSinceMs - CLOCK_SLACK_MS
            if (lastActiveMs <= 0) return null
            // Example: no start and last active at 100_000 gives 70_000.
            return lastActiveMs - WRITTEN_AFTER_MS
        }

        /** The newest card whose session maps to [rowID] and that finished no earlier than
         *  [notBefore], or null. */
        fun card(rowID: String, cards: List<DoneCard>, notBefore: Long? = null): DoneCard? {
            val eligible = cards.filter {
                // Cards with an empty session are skipped before any row mapping.
                it.session.isNotEmpty() && jobRowID(it.session, it.computer) == rowID &&
                    (notBefore == null || it.finished >= notBefore)
            }
            // On a tie in finished, the first such card in list order wins.
            return eligible.maxByOrNull { it.finished }
        }

    }
}
