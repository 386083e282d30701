package glass.relay.app.conversation

import glass.relay.bridge.conversation.QuietSwitch

/** Tells the quiet switch that the answer was kept, for a voice call. */
internal class VoiceCallAnswerKept(private val quiet: QuietSwitch) : () -> Unit {
    /**
     * Makes the same call as AnswerKeptAction; only the type tells them apart.
     */
    override fun invoke() = quiet.answerKept()
}
