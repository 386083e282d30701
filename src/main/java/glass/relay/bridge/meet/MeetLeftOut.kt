package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * A chapter the phone did not start because a precondition was missing,
 * and why. The cause is written into the journal as `<chapter>.left_out`.
 */
data class MeetLeftOut(
    /** The chapter we held out. */
    val chapter: MeetChapter,
    /** Why it was held out. */
    val cause: String,
) {
    /**
     * For example, "no_consent" becomes "preflight:no_consent", which boxCause strips back to the
     * bare cause.
     */
    val reason: String get() = "preflight:$cause"

    /** The left-out event for this chapter, carrying [reason]. */
    fun payload(): JSONObject = MeetWire.event(chapter, MeetEvent.LeftOut(reason))
}
