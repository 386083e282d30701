package glass.relay.bridge.location

/**
 * Why a location request was refused, with the short line to say for it
 * ([spoken]).
 */
sealed class LocationRefusal {
    /** The app isn't allowed to use location. */
    data object NotAuthorized : LocationRefusal()

    /** Location permission hasn't been asked for yet. */
    data object NotYetAsked : LocationRefusal()

    /** The phone can't tell where it is right now. */
    data object Unavailable : LocationRefusal()

    /** Relay has to be open on the phone first. See [locationPermissionStep]. */
    data object NotOnScreen : LocationRefusal()

    /** Something else failed; [why] is said as is. */
    data class Failed(val why: String) : LocationRefusal()

    /** The short line said for this refusal. */
    val spoken: String
        get() = when (this) {
            // Denied access always maps here and never to a fresh ask, so this line sends the
            // person to settings rather than back to the app.
            NotAuthorized -> "Relay isn't allowed to use your location. Allow it in your phone's settings"
            NotYetAsked -> "allow location in Relay first"
            Unavailable -> "your phone can't tell where it is right now"
            // Given only when access is authorized but the app is inactive and the answer isn't
            // readable in the pocket.
            NotOnScreen -> "open Relay on your phone first"
            is Failed -> why
        }
}
