package glass.relay.app.meet

/**
 * A request to open Meet, and where it came from.
 */
data class MeetRequest(
    val origin: MeetOrigin,
    /** Whether the microphone is wanted. */
    val microphone: Boolean,
    /** The computer's name, or null when none is known. */
    val computer: String?,
)
