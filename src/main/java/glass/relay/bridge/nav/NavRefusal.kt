package glass.relay.bridge.nav

/** Why a navigation request was refused, with the machine [code] sent on the wire. */
sealed class NavRefusal(
    val code: NavCode,
) {
    /** No place was asked for. */
    data object NothingAsked : NavRefusal(NavCode.NoMatch)

    /** No active guidance was found. */
    data object NotNavigating : NavRefusal(NavCode.NotNavigating)

    /** `stop` is left to Google Maps. */
    data object StopInGoogleMaps : NavRefusal(NavCode.Failed)

    /** `status` is left to Google Maps. */
    data object StatusInGoogleMaps : NavRefusal(NavCode.Failed)

    /**
     * Several cases share NavCode.Failed, so on the wire only Silent, NothingAsked and
     * NotNavigating carry a distinct code.
     */
    data object Silent : NavRefusal(NavCode.Silent)

    /** Nothing could be opened for the request. */
    data object Failed : NavRefusal(NavCode.Failed)

    /** The notification was not allowed to be posted. */
    data object NotificationsOff : NavRefusal(NavCode.Failed)
}
