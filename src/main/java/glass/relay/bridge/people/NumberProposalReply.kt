package glass.relay.bridge.people

import org.json.JSONObject

/**
 * The phone saying something happened to an offered number. The `outcome`
 * strings are the wire vocabulary of [NumberProposalAnswer].
 *
 * [message] is an optional sentence; it is only sent when it is non-blank.
 */
data class NumberProposalReply(
    val requestID: String,
    val answer: NumberProposalAnswer,
    val message: String? = null,
) {
    /**
     * Built anew on every read. A null, empty or whitespace-only message is left out; otherwise it
     * goes out trimmed, so "  bad digits " is sent as "bad digits".
     */
    val payload: JSONObject
        get() = JSONObject().apply {
            put("request_id", requestID)
            put("outcome", answer.wire)
            ((message ?: "").trim().takeIf { it.isNotEmpty() })?.let { put("message", it) }
        }

    companion object {
        /** The offer was shown and turned away. */
        fun declined(requestID: String) = NumberProposalReply(requestID, NumberProposalAnswer.Declined)

        fun of(
            outcome: MobileNumberOutcome,
            requestID: String,
            sentence: String?,
        ): NumberProposalReply {
            // Only Invalid and Failed carry the sentence. A Failed outcome that maps to SignedOut
            // therefore drops it, as do Saved, NoBox and Taken.
            val answer = NumberProposalAnswer.of(outcome)
            // The sentence rides only where it says what was wrong.
            return when (answer) {
                NumberProposalAnswer.Invalid,
                NumberProposalAnswer.Failed,
                -> NumberProposalReply(requestID, answer, sentence)
                else -> NumberProposalReply(requestID, answer)
            }
        }

        /**
         * What to answer, if anything, before the directory has been asked.
         *
         * Asking the directory needs a signed-in account; without one the
         * answer for the slot's own proposal is [NumberProposalAnswer.SignedOut].
         */
        fun beforeAsking(
            proposal: NumberProposal,
            account: NumberProposalAccount,
        ): NumberProposalReply? =
            if (account is NumberProposalAccount.SignedIn) null
            else NumberProposalReply(proposal.requestID, NumberProposalAnswer.SignedOut)
    }
}
