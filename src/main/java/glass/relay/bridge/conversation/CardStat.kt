/*
 * One stats cell: a label and value with optional detail text.
 */
package glass.relay.bridge.conversation

data class CardStat(
    val label: String,
    val value: String,
    val detail: String? = null,
)
