package glass.relay.bridge.conversation

/**
 * A selectable voice, tagged with the language it speaks.
 */
data class TalkVoice(val id: String, val name: String, val language: String)
