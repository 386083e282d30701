/*
 * One step, with a required title and optional body text.
 */
package glass.relay.bridge.conversation

data class CardStep(
    val title: String,
    val text: String?,
)
