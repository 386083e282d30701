package glass.relay.bridge.meet

/** One play option: a `kind`, a title, and why it was offered. An `"apple"` kind asks for music. */
data class MeetPlayOption(val kind: String, val title: String, val why: String) {
    /** Built from the kind and the title. */
    val id: String get() = "$kind·$title"

    /** Whether this option is of the `"apple"` kind, ignoring case. */
    val asksForMusic: Boolean get() = kind.lowercase() == "apple"
}
