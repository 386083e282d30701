package glass.relay.bridge.conversation

/**
 * A selectable language, as advertised by the paired daemon.
 */
data class TalkLanguage(val tag: String, val name: String)
