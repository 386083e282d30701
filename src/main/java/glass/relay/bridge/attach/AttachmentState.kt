package glass.relay.bridge.attach

/**
 * Where one attachment's send stands: picked, on its way, kept by the box, seen by the assistant,
 * gone from the box, or failed. [wire] is the name written to disk and read off `attach.state`.
 */
enum class AttachmentState(val wire: String) {
    Picked("picked"),
    Sending("sending"),
    Kept("kept"),
    Seen("seen"),
    Gone("gone"),
    Failed("failed"),
    ;

    companion object {
        /** The state for a stored or wire name, or null for one not known. */
        fun stored(s: String): AttachmentState? = entries.firstOrNull { it.wire == s }
    }
}
