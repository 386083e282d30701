package glass.relay.bridge.conversation

/** One day the transcript spans, addressed by [key] and shown with [label]. */
data class ConversationDay(val key: String, val label: DayLabel)
