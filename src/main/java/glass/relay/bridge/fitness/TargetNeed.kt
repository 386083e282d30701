package glass.relay.bridge.fitness

/**
 * What still stands before a target can be set: [Profile] names the profile
 * fields that are missing, [WeighIn] asks for a weigh-in.
 */
sealed class TargetNeed {
    /**
     * The names of the profile fields that are still missing.
     */
    data class Profile(val missing: List<String>) : TargetNeed()
    /**
     * A single object, because asking for a weigh-in carries no data.
     */
    data object WeighIn : TargetNeed()
}
