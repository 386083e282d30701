package glass.relay.bridge.meet

/**
 * Step feedback: what a visitor feels when a step goes on.
 *
 * Only a proceed is felt, and only once per chapter until it is reopened ([Cue]).
 */
sealed class MeetFoot {
    /** Silent: nothing is felt. */
    data object Empty : MeetFoot()

    /** A decline, wording already resolved to a string key. */
    data class Decline(val labelKey: String) : MeetFoot()

    /** A proceed, with its line as a string key, as text, or neither. */
    data class Proceed(val lineKey: String? = null, val line: String? = null) : MeetFoot()

    val proceeds get() = this is Proceed

    /**
     * Latches the feel per chapter: a proceed is felt the first time in a chapter, and not again
     * until that chapter is [reopened].
     */
    class Cue {
        private val tapped = mutableSetOf<MeetChapter>()

        fun felt(foot: MeetFoot, chapter: MeetChapter?): Boolean {
            // A decline or empty foot is never felt, and a null chapter is never felt nor latched.
            if (!foot.proceeds || chapter == null || chapter in tapped) return false
            // Latched here, so a second proceed in this chapter returns false until [reopened].
            tapped += chapter
            return true
        }

        /** The arc came back to [chapter]; its proceed may be felt again. */
        fun reopened(chapter: MeetChapter) {
            // Reopening a chapter that was never felt changes nothing.
            tapped -= chapter
        }
    }

    companion object {
        /** String key of the continue label. */
        const val CONTINUE_KEY = "meet_continue"

        /** String key of the decline label. */
        const val DECLINE_KEY = "meet_smarter_not_now"

        /** String key of the own-browser line. */
        const val OWN_BROWSER_LINE_KEY = "meet_own_browser_line"

        /** String key of the later line. */
        const val LATER_LINE_KEY = "meet_later_line"

        /**
         * The outcome after Continue: the box's own outcome if it ended, else done when the step
         * worked and skipped when it did not.
         */
        fun continueOutcome(boxEnded: MeetOutcome?, worked: Boolean): MeetOutcome =
            boxEnded ?: if (worked) MeetOutcome.DONE else MeetOutcome.SKIPPED

        /** Whether the step stands done: it worked, or the visitor declined. */
        fun standsDone(worked: Boolean, declined: Boolean): Boolean = worked || declined
    }
}
