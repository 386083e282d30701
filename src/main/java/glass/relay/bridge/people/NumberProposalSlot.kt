package glass.relay.bridge.people

import kotlin.collections.ArrayDeque

/**
 * The single slot for an offered number, with the rule that keeps a retried
 * prompt from overwriting an answered one.
 */
class NumberProposalSlot {
    /**
     * The offer currently shown. Kept through the answer until [close].
     */
    var shown: NumberProposal? = null
        private set

    /** Whether the shown offer has been answered. */
    var answered: Boolean = false
        private set

    // Requests already answered or displaced, so the same offer arriving again
    // is not shown twice. Bounded to the last REMEMBERED ids.
    private val recent = ArrayDeque<String>()

    /**
     * What a newly arrived offer does to the slot.
     *
     * @return the offer it displaced — shown but never answered — so the
     *     caller can send a decline for it. An offer that was already answered is
     *     refused outright.
     */
    fun offer(proposal: NumberProposal): NumberProposal? {
        // Checked before `recent`, so a retry of the shown offer leaves the slot and its answered
        // flag alone, whether or not it was answered.
        if (shown?.requestID == proposal.requestID) return null // a retry of the one on screen
        // Only the last REMEMBERED ids are refused. An id pushed out of that window can be shown
        // again.
        if (proposal.requestID in recent) return null           // already answered; do not resurrect it

        // An answered offer is replaced with no decline owed. A displaced one is remembered, so
        // its late retry is refused.
        val displaced = shown?.takeIf { !answered }
        displaced?.let { remember(it.requestID) }
        shown = proposal
        answered = false
        return displaced
    }

    /**
     * Take the answer to [requestID], once. A second attempt returns false.
     */
    fun claim(requestID: String): Boolean {
        val current = shown ?: return false
        // A wrong id or a second claim changes nothing.
        if (current.requestID != requestID || answered) return false
        answered = true
        remember(requestID)
        return true
    }

    /** Empty the slot if it still shows [requestID]; the requestID stays remembered. */
    fun close(requestID: String) {
        if (shown?.requestID != requestID) return
        shown = null
        answered = false
    }

    private fun remember(requestID: String) {
        recent.addLast(requestID)
        // Oldest first: the seventeenth remembered id pushes out the first.
        while (recent.size > REMEMBERED) recent.removeFirst()
    }

    companion object {
        const val REMEMBERED = 16
    }
}
