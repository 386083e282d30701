package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.finance.FinanceCommand
import glass.relay.bridge.finance.FinanceResult

/** Operator invoke(command, onResult) -> runs a finance command through the hub. */
class RunFinanceRef(private val hub: ConversationHub) {
  operator fun invoke(command: FinanceCommand, onResult: (FinanceResult) -> Unit) {
    // The outcome arrives only through onResult; invoke itself returns Unit.
    hub.runFinance(command, onResult)
  }
}
