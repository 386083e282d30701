package glass.relay.bridge.fitness

/**
 * The self-service scan brain — which posing shots a kind asks for, the
 * self-timer countdown, the camera flip, the one-button state machine, and
 * the permission decision. Pure functions of their inputs.
 */
object ScanShot {
    /** The self-timer length the body shots use. */
    const val TIMER_SECONDS = 10

    /** The posing shots a scan asks for, in pose order. */
    fun shots(kind: FitnessScan.Kind): List<Shot> = when (kind) {
        // The body scan needs a front shot first and allows skipping the back shot. Both use the
        // back lens with the self-timer.
        FitnessScan.Kind.Body -> listOf(
            Shot(Line.Front, TIMER_SECONDS, Lens.Back, skippable = false),
            Shot(Line.Back, TIMER_SECONDS, Lens.Back, skippable = true),
        )
        // The face shot is instant on the front lens, so its countdown is empty.
        FitnessScan.Kind.Face -> listOf(Shot(Line.Face, 0, Lens.Front, skippable = false))
        // An unknown kind asks for no shots.
        FitnessScan.Kind.Unknown -> emptyList()
    }

    /**
     * The HUD countdown for [seconds]: the read-out walks them down to 1.
     * Zero seconds is the instant shot — no countdown at all.
     */
    fun countdown(seconds: Int): List<Int> =
        if (seconds <= 0) emptyList() else (seconds downTo 1).toList()

    /** The camera flip — to the other lens when the device has one, else stay. */
    fun flip(current: Lens, has: (Lens) -> Boolean): Lens =
        current.other.takeIf(has) ?: current

    /**
     * The one-button state machine's reading of the shutter, given the
     * selected self-timer (`seconds > 0`) and whether a countdown already
     * runs: a press stops a running countdown, else a delay > 0 starts one,
     * else the instant shot fires.
     */
    fun shutter(seconds: Int, counting: Boolean): Shutter = when {
        // Checked first, so a press during a countdown always stops it, whatever the selected
        // delay.
        counting -> Shutter.Stop
        seconds > 0 -> Shutter.TakeIn
        else -> Shutter.Take
    }

    /** The side controls are enabled only while no countdown runs. */
    fun sideControlsEnabled(counting: Boolean): Boolean = !counting

    /** Whether the sheet starts on the consent screen — only for a guest. */
    fun startsOnConsent(guest: Boolean): Boolean = guest

    /** The camera permission state. */
    enum class Access { Unknown, Allowed, Denied, Unavailable }

    /**
     * The launch decision: unavailable without a camera or when it failed to
     * open; denied without the permission; else allowed.
     */
    fun access(hasCamera: Boolean, granted: Boolean, opened: Boolean): Access = when {
        // Order matters. A missing camera reports Unavailable before the permission is looked at,
        // and Denied wins over a failed open.
        !hasCamera -> Access.Unavailable
        !granted -> Access.Denied
        !opened -> Access.Unavailable
        else -> Access.Allowed
    }

    /** Which posing line a shot asks for. */
    enum class Line { Front, Back, Face }

    /** Which lens a shot selects. */
    enum class Lens {
        Back, Front;

        /** The flip's target lens. */
        val other: Lens
            get() = if (this == Back) Front else Back
    }

    /** The one-button state machine's reading of a shutter press. */
    enum class Shutter { TakeIn, Take, Stop }

    /**
     * One posing shot: the line it asks for, the HUD countdown length
     * (seconds; 0 = the instant shot), the lens it selects, and whether it
     * may be skipped.
     */
    data class Shot(
        val line: Line,
        val seconds: Int,
        val lens: Lens,
        val skippable: Boolean,
    )
}
