/*
 * An optionally titled list of steps, kept in their given order.
 */
package glass.relay.bridge.conversation

data class CardSteps(
    val title: String?,
    val steps: List<CardStep>,
)
