package glass.relay.bridge.wake

/**
 * Whether the wake word spotter hears the name in an enrolment take.
 */
object EnrolmentHearing {

    /** Silence appended after the take so the spotter can still fire once the take has ended. */
    val TRAILING_SAMPLES = 10_240

    /** The take with silence on either side of it, for asking the spotter about the name all on its own. */
    fun padded(samples: ShortArray): ShortArray =
        ShortArray(samples.size + WakeFrames.samplesBeforeFirstScore + TRAILING_SAMPLES).apply {
            // The take starts after samplesBeforeFirstScore zeros, so the spotter's lead-in is
            // silence. The trailing 10,240 zeros are eight 1280-sample frames.
            samples.copyInto(this, WakeFrames.samplesBeforeFirstScore)
        }

    /** Whether the spotter fires anywhere in the padded take, fed to it in 1280-sample frames. */
    fun heard(spotter: WakeWordSpotting, samples: ShortArray): Boolean {
        // Cleared first so state left by an earlier take cannot make this one fire.
        spotter.reset()
        val padded = padded(samples)
        // The last frame may be shorter than 1280. any stops feeding at the first fire.
        return (padded.indices step 1280)
            .any { start -> spotter.process(padded.copyOfRange(start, minOf(padded.size, start + 1280))) }
    }
}
