/*
 * Adapts a two-argument function type by passing the option and text unchanged to answerAppView.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.ui.AppView

private class AnswerAppView50(private val hub: ConversationHub) :
    (AppView.Option, String) -> Unit {
    override fun invoke(option: AppView.Option, text: String) = hub.answerAppView(option, text)
}
