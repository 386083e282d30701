/*
 * Lists the reasons a whole batch of events can be refused, each constant paired with the
 * lowercase snake_case text held in its wire property.
 */
package glass.relay.bridge.diagnostics

/** Reasons to refuse a whole batch of events. */
enum class AppEventBatchRefusal(val wire: String) {
    BadJson("bad_json"),
    BadVersion("bad_version"),
    BadInstall("bad_install"),
    InstallMismatch("install_mismatch"),
    BadPlatform("bad_platform"),
    BadApp("bad_app"),
    BadBuild("bad_build"),
    BadOs("bad_os"),
    BadDevice("bad_device"),
    BadSentAt("bad_sent_at"),
    BadLink("bad_link"),
    NoEvents("no_events"),
    TooManyEvents("too_many_events"),
    TooBig("too_big"),
    UnknownKey("unknown_key"),
}
