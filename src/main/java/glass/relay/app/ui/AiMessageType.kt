package glass.relay.app.ui

/** The kinds of message the AI writes into a conversation, each with its own eyebrow. */
enum class AiMessageType {
    PLANNING,
    PLANNING_DRAFT,
    REASONING,
    CONTEXTUAL,
    COACHING,
    BREAKDOWN,
    SUBTASK_BREAKDOWN,
    PRIORITY_SUGGESTION,
}
