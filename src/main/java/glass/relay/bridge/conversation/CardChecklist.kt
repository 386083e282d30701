/*
 * Holds a checklist card's optional title and its list of tasks.
 */
package glass.relay.bridge.conversation

data class CardChecklist(val title: String?, val tasks: List<ChecklistTask>)
