package glass.relay.app.conversation

import glass.relay.bridge.conversation.QuietSwitch

/** Tells the quiet switch that the answer was kept. */
internal class AnswerKeptAction(private val quiet: QuietSwitch) : () -> Unit {
    /**
     * Every call reaches the switch; repeated calls are not filtered here.
     */
    override fun invoke() = quiet.answerKept()
}
