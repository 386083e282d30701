/*
 * Builds one card row for the conversation list: it reads this card's answering flag and notice
 * from the shared ConversationState and passes them, with callbacks, to CardView.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.conversation.Card
import glass.relay.bridge.conversation.CardEcho
import glass.relay.bridge.conversation.CardLine
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.conversation.ConversationRow
import glass.relay.bridge.conversation.ConversationState

// the card face: the widget itself, with the part already echoed by later rows hidden
internal class CardLineContent(
	private val card: CardLine,
	private val now: Long,
	private val state: ConversationState,
	private val onAnswer: (String, CardPress) -> Unit,
	private val onOpenJob: (String) -> Unit,
	private val onSay: (String) -> Unit,
	private val index: Int,
	private val rows: List<ConversationRow>,
)
{
	@Composable
	fun Content()
	{
		val answering = card.id in state.answering
		val notice = state.cardNotices[card.id]
		val body: Card? = card.card
		// Without a card body no echo is computed and hidden stays null; otherwise CardEcho.said
		// works from this row's index within rows.
		val hidden: Int? = if (body != null) CardEcho.hidden(body, CardEcho.said(index, rows)) else null
		// The press lambda adds card.id, so CardView only reports the press.
		CardView(
			card,
			now,
			answering,
			notice,
			{ press: CardPress -> onAnswer.invoke(card.id, press) },
			false,
			hidden,
			onOpenJob,
			onSay,
		)
	}
}
