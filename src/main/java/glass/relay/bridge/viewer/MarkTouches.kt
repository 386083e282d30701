package glass.relay.bridge.viewer

/**
 * Finger-level bookkeeping for touch-marking.
 *
 * - fingers: how many fingers are currently down.
 * - stroking: the current contact has begun a stroke.
 * - lastWasStroke: the contact that just ended was a stroke.
 * - pageHeld: the page has been sent the held form of
 *   ViewerNotes.touchScript and is owed a release.
 *
 * Pure transitions; each returns a new state.
 */
data class MarkTouches(
    val fingers: Int = 0,
    val stroking: Boolean = false,
    val lastWasStroke: Boolean = false,
    val pageHeld: Boolean = false,
) {
    /** What a transition asks the host to do. */
    data class Step(val touches: MarkTouches, val script: String?)

    /** A finger landed. A fresh contact never inherits the last one's stroke. */
    fun fingerDown(): Step {
        val next = copy(fingers = fingers + 1)
        /**
         * Only the first finger opens a new contact, and extra fingers leave stroking and the held
         * page as they are.
         */
        if (next.fingers != 1) return Step(next, null)
        val fresh = next.copy(stroking = false)
        if (!fresh.pageHeld) return Step(fresh, null)
        // A new contact releases a page that is still held.
        return Step(fresh.copy(pageHeld = false), ViewerNotes.touchScript(true))
    }

    /**
     * A stroke began. If the page is not held yet, it is held now and the
     * script for that is returned; otherwise there is no script.
     */
    fun strokeBegan(): Step {
        val next = copy(stroking = true)
        // When the page is already held there is no second hold script, so each hold is owed
        // exactly one release.
        if (next.pageHeld) return Step(next, null)
        return Step(next.copy(pageHeld = true), ViewerNotes.touchScript(false))
    }

    /** A finger left. */
    fun fingerUp(): MarkTouches {
        // A lift with no finger down leaves the state unchanged, so fingers never goes below zero.
        if (fingers <= 0) return this
        val next = copy(fingers = fingers - 1)
        // lastWasStroke changes only when the last finger lifts, so it describes the whole
        // contact.
        if (next.fingers != 0) return next
        // The last finger lifted: remember whether the contact was a stroke.
        return next.copy(lastWasStroke = stroking)
    }

    /** Is this contact committed to a pick? Not while or right after a stroke. */
    val takesPick: Boolean get() = if (stroking && fingers > 0) false else !lastWasStroke

    /** A fresh document knows nothing held. */
    fun pageLoaded(): MarkTouches = copy(pageHeld = false)

    /**
     * Marking ended: reset all state, releasing the page if it was still
     * held.
     */
    fun markingEnded(): Step =
        Step(MarkTouches(), if (pageHeld) ViewerNotes.touchScript(true) else null)
}
