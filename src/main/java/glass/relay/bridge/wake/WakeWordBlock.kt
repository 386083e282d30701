package glass.relay.bridge.wake

/**
 * What the user could be shown as "why wake word isn't listening".
 */
sealed class WakeWordBlock {
    /** Not asked for. */
    object Disabled : WakeWordBlock()

    /**
     * Every block except Disabled and NotConnected reports speaks as true.
     */
    object NoConsent : WakeWordBlock()
    object NoEngine : WakeWordBlock()
    object NotEnrolled : WakeWordBlock()

    /** Wake-word model is still being prepared; carries progress. */
    data class PreparingModel(val progress: WakeModelProgress) : WakeWordBlock()

    /** Wake-word model could not be made ready; carries the fault. */
    data class ModelFault(val fault: WakeModelFault) : WakeWordBlock()

    object Interrupted : WakeWordBlock()

    object Recording : WakeWordBlock()
    /**
     * This block and Disabled are the two that speaks excludes, so it is never announced.
     */
    object NotConnected : WakeWordBlock()

    /** False for blocks that should not be announced: disabled or not connected. */
    val speaks: Boolean get() = this != Disabled && this != NotConnected

    /** True when the block is a [ModelFault] whose fault can be retried. */
    val offersRetry: Boolean get() = this is ModelFault && fault.retryable
}
