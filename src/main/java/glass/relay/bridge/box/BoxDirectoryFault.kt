package glass.relay.bridge.box

/** Why a box lookup failed: a name for the log and the name of the text to show. */
enum class BoxDirectoryFault(val logName: String, val resourceName: String) {

    /** Not signed in. */
    SignedOut("signedOut", "box_sign_in_first"),

    /** The account has no box row yet. */
    NoBoxYet("noBoxYet", "box_still_setting_up"),

    /** A row, but no usable address yet. */
    NotReady("notReady", "box_almost_ready"),

    /** More than one box came back for this account, and none is picked. */
    NotScoped("notScoped", "box_our_side"),

    /** Could not reach the service. */
    Offline("offline", "box_offline"),

    /** Reached it, and nothing came back in time. */
    TimedOut("timedOut", "box_too_long"),

    /** The service rejected the session. */
    SessionEnded("sessionEnded", "box_signed_out"),

    /** The service refused, or answered with something that could not be read. */
    ServiceDown("serviceDown", "box_unreachable"),

    /** This build has no endpoint to ask. */
    NotConfigured("notConfigured", "box_not_configured");

    /** Whether asking again may succeed by itself. */
    val isTransient: Boolean get() = this == NoBoxYet || this == NotReady

    /** Whether the fault lies with the network rather than the service. */
    val isNetwork: Boolean get() = this == Offline || this == TimedOut
}
