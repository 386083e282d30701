/*
 * Shows a sent line's attachments via SentSquares, raising the shared missing flag when held bytes
 * are missing.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.app.attach.AttachmentQueue
import glass.relay.bridge.attach.AttachmentUpload
import glass.relay.bridge.conversation.ConversationLine

internal class SentAttachments(
	private val line: ConversationLine,
	private val uploads: Map<String, AttachmentUpload>,
	private val queue: AttachmentQueue?,
	private val missing: MutableState<Boolean>,
)
{
	/**
	 * Nothing is drawn when the line has no attachments; the remembered callback keeps one lambda
	 * across recompositions and only sets missing to true.
	 */
	@Composable
	fun Content()
	{
		// the sent attachments; missing held bytes are reported through the missing flag
		if (line.attachments.isNotEmpty()) SentSquares(line.attachments, uploads, queue, remember { { missing.value = true } })
	}
}
