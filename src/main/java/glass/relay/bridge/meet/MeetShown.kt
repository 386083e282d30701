package glass.relay.bridge.meet

/**
 * Whether a chapter has already been drawn for the opening on screen. A
 * reopen is a fresh opening and draws again from scratch.
 */
class MeetShown {
    private var opening = 0
    private var told: Pair<MeetChapter, Int>? = null

    /** A fresh opening of the meet scene: everything may draw again. */
    fun opened() {
        opening++
    }

    /**
     * True only when [chapter] was not the last one drawn in the current
     * opening; the draw is marked here.
     */
    fun drawn(chapter: MeetChapter): Boolean {
        // Only the last draw is remembered, so A, then B, then A draws A twice; opened() lifts the
        // refusal.
        val seat = chapter to opening
        if (told == seat) return false
        told = seat
        return true
    }
}
