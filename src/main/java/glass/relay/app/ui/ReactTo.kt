/*
 * Binds a conversation line so a reaction picker passes only the emoji; onReact gets the line id
 * with it.
 */
package glass.relay.app.ui

import glass.relay.bridge.conversation.ConversationLine

internal class ReactTo(
	private val onReact: (String, String) -> Unit,
	private val line: ConversationLine,
) :
	(String) -> Unit
{
	override operator fun invoke(emoji: String)
	{
		onReact.invoke(line.id, emoji)
	}
}
