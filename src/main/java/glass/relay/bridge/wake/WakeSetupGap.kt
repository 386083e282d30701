package glass.relay.bridge.wake

/**
 * The ways wake-word setup can be incomplete.
 *
 * A subset of [WakeWordBlock]: every value of this sealed type maps to exactly one block
 * (see [block]).
 */
sealed class WakeSetupGap {

    /** The block reported for this gap. */
    val block: WakeWordBlock
        get() = when (this) {
            // The when has no else and covers every subclass, so a new gap will not compile until
            // it is mapped here. Payloads pass through unchanged.
            NotEnrolled         -> WakeWordBlock.NotEnrolled
            is PreparingModel   -> WakeWordBlock.PreparingModel(progress)
            is ModelFault       -> WakeWordBlock.ModelFault(fault)
        }

    /** No wake word has been enrolled. */
    object NotEnrolled : WakeSetupGap()

    /** Wake-word model is still being prepared; carries progress. */
    data class PreparingModel(val progress: WakeModelProgress) : WakeSetupGap()

    /** Wake-word model could not be made ready; carries the fault. */
    data class ModelFault(val fault: WakeModelFault) : WakeSetupGap()
}
