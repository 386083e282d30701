package glass.relay.bridge.location

/**
 * What to do about location permission before locating.
 */
sealed class LocationPermissionStep {
    /** Permission allows a fix — go read the sensor. */
    data object Proceed : LocationPermissionStep()

    /** Ask for permission first, then locate. */
    data object Ask : LocationPermissionStep()

    /** Answer the request with this refusal instead of a fix. */
    data class Refuse(val refusal: LocationRefusal) : LocationPermissionStep()
}
