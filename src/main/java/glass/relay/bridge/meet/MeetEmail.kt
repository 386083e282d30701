package glass.relay.bridge.meet

/**
 * The "email me" card: whether this flow already sent, plus the rules the
 * card reads its phase, its address and the box's silence from.
 */
data class MeetEmail(
    /** Whether this flow's card has already been tapped. */
    val sent: Boolean = false,
) {
    /** The card after a tap, or null when it was already sent. */
    fun tap(): MeetEmail? = if (sent) null else copy(sent = true)

    companion object {
        const val BOX_SILENT_REASON = "preflight:box_silent"

        /** How long an opened card may wait on screen without a word from the box. */
        const val BOX_SILENT_AFTER_MS = 6000L

        const val EMAIL_ME_KEY = "meet_email_me"

        const val SENDING_KEY = "meet_email_sending"

        /**
         * Whether a card on screen got no word from the box within
         * [BOX_SILENT_AFTER_MS] of being opened.
         */
        fun leftOutUnanswered(
            openedMs: Long,
            nowMs: Long,
            boxSpoke: Boolean,
            onScreen: Boolean,
        ): Boolean {
            // Off screen or after any word from the box, this is never true. Opened at 1000 and
            // now 7000 gives 6000, which already counts as silent.
            return onScreen && !boxSpoke && nowMs - openedMs >= BOX_SILENT_AFTER_MS
        }

        /**
         * A non-blank proof wins; otherwise the card offers itself until it is
         * sent or the box is working.
         */
        fun phase(
            sent: Boolean,
            boxWorking: Boolean,
            proof: String?,
        ): Phase {
            val line = proof?.trim()
            return when {
                // A proof wins even over a card that is sent or a box that is working. An
                // all-blank proof counts as none.
                !line.isNullOrEmpty() -> Phase.Proven(line)
                sent || boxWorking -> Phase.Working
                else -> Phase.Offer
            }
        }

        /** The proof's recipient first, then the account, whichever reads as an address. */
        fun address(
            account: String?,
            proofTo: String?,
        ): String? {
            // Each candidate is checked on its own, so a malformed recipient falls back to the
            // account.
            return shown(proofTo) ?: shown(account)
        }

        /** The trimmed text when it holds an '@' that is neither first nor last. */
        fun shown(raw: String?): String? {
            val address = raw?.trim()
            // "a@b" passes, "@b" and "a@b@" give null, and blank or null text has no '@' and gives
            // null.
            return address?.takeIf { '@' in it && !address.startsWith('@') && !address.endsWith('@') }
        }
    }

    sealed class Phase {
        /** Not sent and no turn running. */
        data object Offer : Phase()

        /** Sent or a turn is running, with no proof yet. */
        data object Working : Phase()

        /** The box's proof line. */
        data class Proven(val line: String) : Phase()
    }
}
