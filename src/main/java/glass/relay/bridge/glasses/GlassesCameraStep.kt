package glass.relay.bridge.glasses

/**
 * What the bridge does with one camera request: act on it, or refuse it
 * with a reason.
 */
sealed interface GlassesCameraStep {
    data class Act(val action: GlassesCameraRequest.Action) : GlassesCameraStep
    /**
     * `reason` holds words for the user, not a wire code.
     */
    data class Refuse(val reason: String) : GlassesCameraStep
}
