package glass.relay.bridge.conversation

/**
 * Which kind of act a card stands for.
 */
enum class IntentAct { Post, Send, Delete, Pay }
