package glass.relay.bridge.live

/**
 * What a voice card shows: the agent's name and whether its microphone is muted.
 */
data class VoiceCard(
    val name: String,
    val muted: Boolean
) {

    /** The name on the card, or "Relay" when the name is blank. */
    val title: String
        get() {
            // Trimming makes a whitespace-only name fall back to "Relay" and strips padding from a
            // real name.
            val trimmed = name.trim()
            return if (trimmed.isEmpty()) "Relay" else trimmed
        }

    /** The state word: “Listening”, or “Muted”. */
    val word: String
        get() = if (muted) "Muted" else "Listening"

    /** What the mute control does when tapped. */
    val muteAction: String
        get() = if (muted) "Unmute" else "Mute"
}
