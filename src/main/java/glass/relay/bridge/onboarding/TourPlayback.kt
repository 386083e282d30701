package glass.relay.bridge.onboarding

/**
 * Playback state of the onboarding tour, one clip per step.
 *
 * [index] is the clip on stage. Moving [index] is what restarts a clip. Two flags describe what
 * position [index] is in; a finished clip stays finished until the user moves somewhere else.
 *
 * Advancing stops at the last step, so the tour never loops.
 *
 * @param count The number of steps.
 * @param reduceMotion When set, no clip autoplays - a still is shown until the user taps it.
 */
public data class TourPlayback(
    val count: Int,
    val reduceMotion: Boolean,
    val index: Int = 0,
    val playing: Boolean = count > 0 && !reduceMotion,
    val ended: Boolean = false,
) {
    /** True on the final step - advancing from here does nothing. */
    public val isLast: Boolean get() = index >= count - 1

    /** A still is shown while the clip is neither playing nor finished. */
    public val showsPoster: Boolean get() = !playing && !ended

    /** The clip on stage finished playing. */
    public fun clipEnded(): TourPlayback =
        if (count <= 0 || !playing) this
        else if (isLast) copy(playing = false, ended = true) else advanced()

    /** The clip could not play; the tour moves on as if it had finished. */
    public fun clipFailed(): TourPlayback = when {
        count <= 0 -> this
        isLast -> copy(playing = false, ended = true)
        else -> advanced()
    }

    /** A tap on a still starts playback; otherwise it moves to the next step. */
    public fun tapped(): TourPlayback =
        when {
            count <= 0 -> this
            showsPoster -> copy(playing = true)
            !isLast -> advanced()
            else -> this
        }

    private fun advanced(): TourPlayback = copy(index = index + 1, playing = !reduceMotion, ended = false)

    /**
     * How much of segment [segment]'s bar is full.
     */
    public fun fill(segment: Int, progress: Double): Double =
        if (segment < index) 1.0
        else if (segment > index) 0.0
        else if (ended) 1.0
        else if (showsPoster) 0.0
        else progress.coerceIn(0.0, 1.0)
}
