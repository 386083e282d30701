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

/**
 * The footer a chapter card shows: a way onward ([MeetFoot.Proceed]), a
 * decline ([MeetFoot.Decline]), or nothing ([MeetFoot.Empty]). Reasons are
 * localization keys. Every branch that would leave the card empty still goes
 * through [withNet].
 */
fun FirstConversation.Companion.foot(
    chapter: MeetChapter?,
    done: Boolean,
    boxEnded: MeetOutcome? = null,
    ended: String? = null,
    openMs: Long = 0,
    holds: Boolean = false,
    unreachable: Boolean = false,
    computerless: Boolean = false,
    /** Whether the chapter stands waiting on the network; see [withNet]. */
    netStands: Boolean = false,
    startFailed: Boolean = false,
    declinable: Boolean = false,
    cameraFailed: Boolean = false,
    knowAsks: Boolean = false,
): MeetFoot {
    // A held or missing chapter shows nothing, even when it is done, so this check comes before
    // every other.
    if (chapter == null || holds) return MeetFoot.Empty
    // Completion outranks every failure reason, timeout and decline below.
    if (done || boxEnded == MeetOutcome.DONE) return MeetFoot.Proceed()
    // A local start failure leaves every chapter but HELLO with a way onward.
    if (startFailed && chapter != MeetChapter.HELLO) return MeetFoot.Proceed()
    // A non-blank ended text is shown trimmed.
    if (!ended.isNullOrBlank()) return MeetFoot.Proceed(line = ended.trim())
    // A FAILED outcome names its reason; other terminal outcomes just proceed.
    if (boxEnded == MeetOutcome.FAILED) return MeetFoot.Proceed("meet_later_line")
    // Any other terminal outcome proceeds without a reason.
    if (boxEnded != null) return MeetFoot.Proceed()
    // KNOW keeps waiting while it asks, as long as the box is reachable.
    if (chapter == MeetChapter.KNOW && knowAsks && !unreachable) return MeetFoot.Empty
    if (chapter == MeetChapter.VIDEO && cameraFailed) return MeetFoot.Proceed("meet_later_line")
    // Work depends on something this phone may not have.
    if (chapter == MeetChapter.WORK && computerless) return MeetFoot.Proceed("meet_own_browser_line")
    // STOP can be left after 20 seconds, well before the 90 seconds other chapters wait.
    if (chapter == MeetChapter.STOP && openMs >= 20_000) return MeetFoot.Proceed()
    // Every chapter but HELLO can be left after a long wait or when the box is unreachable.
    if (chapter != MeetChapter.HELLO && (openMs >= 90_000 || unreachable)) return MeetFoot.Proceed()
    // Declines are reached only when no way onward applied, so a timeout or unreachable box
    // replaces them.
    if (chapter == MeetChapter.SMARTER) return MeetFoot.Decline("meet_smarter_not_now")
    if (MeetLife.isLife(chapter)) return MeetFoot.Decline("meet_smarter_not_now")
    if (chapter == MeetChapter.PROGRESS && declinable) return MeetFoot.Decline("meet_smarter_not_now")
    // Only reached when nothing above returned, so whether the network stands alone decides.
    return withNet(MeetFoot.Empty, chapter, netStands, holds)
}

/**
 * Turns an empty footer into a way onward when the chapter stands waiting on
 * the network, is not held and is not HELLO; any other footer passes through.
 */
fun FirstConversation.Companion.withNet(
    foot: MeetFoot,
    chapter: MeetChapter?,
    netStands: Boolean,
    holds: Boolean,
): MeetFoot = if (foot == MeetFoot.Empty && netStands && !holds &&
    chapter != null && chapter != MeetChapter.HELLO) MeetFoot.Proceed() else foot
