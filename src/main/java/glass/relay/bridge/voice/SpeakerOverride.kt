package glass.relay.bridge.voice

/**
 * Decides, from the state as found, whether to force output onto the phone's speaker, leave
 * the route alone, or release the override and say why.
 */
object SpeakerOverride {

    /** Give up after this many tries to keep the speaker. */
    const val MAX_ATTEMPTS = 3

    const val SETTLE_MS = 1_000L

    /** What to do at this step. */
    sealed class Step {
        /** Nothing to change. */
        data object Leave : Step()

        /** The speaker is wanted but not the output: force it. */
        data object Force : Step()

        /** Hand the route back, with the refusal that caused it, if any. */
        data class Release(val why: SpeakerRefusal?) : Step()
    }

    fun next(
        wanted: OutputOverride,
        outputIsTheSpeaker: Boolean,
        micIsHandsFree: Boolean,
        inputKind: MicPortKind,
        gaveUpAlready: Boolean,
        quiet: Boolean,
        attempts: Int,
    ): Step {
        // Any other wish releases with no reason, even after giving up or while not quiet.
        if (wanted != OutputOverride.Speaker) return Step.Release(null)
        // Given up means given up: no further attempts.
        if (gaveUpAlready) return Step.Leave
        // Only act while nothing is being heard or played.
        if (!quiet) return Step.Leave
        if (!outputIsTheSpeaker) {
            // The caller counts attempts; after MAX_ATTEMPTS forces that did not take, the route
            // is handed back.
            if (attempts >= MAX_ATTEMPTS) return Step.Release(SpeakerRefusal.WouldNotHold)
            return Step.Force
        }
        // The speaker holds, but if it moved the microphone off the hands-free input, release it.
        if (micIsHandsFree && inputKind != MicPortKind.HandsFree) return Step.Release(SpeakerRefusal.CostTheMicrophone)
        return Step.Leave
    }
}
