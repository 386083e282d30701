package glass.relay.bridge.attach

/** What an attachment travels as; [wire] is the `kind` sent and stored. */
enum class AttachmentKind(val wire: String) {
    Photo("photo"),
    File("file"),
    Text("text"),
    ;

    companion object {
        /** The kind for a wire name; an unknown name reads as a plain file. */
        fun wire(s: String): AttachmentKind = entries.firstOrNull { it.wire == s } ?: File
    }
}
