package glass.relay.bridge.conversation

/**
 * One row in a task card.
 */
data class ChecklistTask(val title: String, val detail: String?, val done: Boolean)
