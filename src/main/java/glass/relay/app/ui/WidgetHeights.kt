/*
 * Shared map of last measured widget heights, keyed by card, revision and block.
 */
package glass.relay.app.ui

import glass.relay.bridge.conversation.Card

internal object WidgetHeights {
    val last = HashMap<String, Double>()

    fun key(card: Card, block: Int): String = "${card.id}@${card.rev}#$block"
}
