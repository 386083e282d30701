package glass.relay.bridge.location

/** Where the app stands on OS location permission. */
enum class LocationAccess {
    /** Granted. */
    Authorized,

    /** The OS has not been asked yet. */
    NotDetermined,

    /** Denied, or otherwise not usable. */
    Denied
}
