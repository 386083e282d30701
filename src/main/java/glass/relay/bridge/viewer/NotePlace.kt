package glass.relay.bridge.viewer

/**
 * The spot a note was placed at, together with the file it belongs to.
 * `file` may be null.
 */
data class NotePlace(
    val file: String?,
    val spot: NoteSpot,
)
