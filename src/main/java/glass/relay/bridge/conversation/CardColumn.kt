/*
 * Describes a table column by its label and an optional alignment value.
 */
package glass.relay.bridge.conversation

data class CardColumn(val label: String, val align: String? = null)
