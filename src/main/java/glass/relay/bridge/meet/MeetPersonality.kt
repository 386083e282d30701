package glass.relay.bridge.meet

/** One way for the assistant to sound; [id] is the stable request key. */
data class MeetPersonality(
    val id: String,
    val name: String,
    val line: String,
)
