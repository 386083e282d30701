package glass.relay.app.ui

import glass.relay.bridge.conversation.Composed
import glass.relay.bridge.finance.FinanceCommand
import glass.relay.bridge.finance.FinanceResult

/**
 * Everything the finance screen can do: ask the agent, run one of the box's finance commands,
 * upload a picture, and send a sentence in the chat.
 */
class FinanceActions(
    val ask: () -> Unit,
    val run: (FinanceCommand, (FinanceResult) -> Unit) -> Unit,
    val upload: suspend (bytes: ByteArray, width: Int, height: Int, mime: String) -> String?,
    val send: (String) -> Composed?,
)
