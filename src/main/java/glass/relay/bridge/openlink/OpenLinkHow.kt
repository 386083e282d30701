package glass.relay.bridge.openlink

/**
 * The outcomes of an open.link request; [wire] is each one's string form.
 */
enum class OpenLinkHow(val wire: String) {
    /**
     * The wire strings are written as the journal's outcome, so renaming a constant leaves
     * recorded outcomes unchanged.
     */
    Opened("opened"),
    Notified("notified"),
    NoApp("no_app"),
    Refused("refused"),
}
