package glass.relay.bridge.onboarding

import glass.relay.bridge.diagnostics.AppAct

/**
 * The "is there a computer at home?" question, and the sending of the desktop link
 * that follows it.
 */
data class ComputerQuestion(
    val stage: Stage = Stage.Asking,
) {

    /** Where the question stands. */
    sealed class Stage {
        data object Asking : Stage()
        /**
         * The answer is carried here so that landed can move it into Sent or NotSent.
         */
        data class Sending(val answer: ComputerAnswer) : Stage()
        data class Sent(val answer: ComputerAnswer, val to: String) : Stage()

        /** The send came back without a link out to an address that can be shown. */
        data class NotSent(val answer: ComputerAnswer) : Stage()
    }

    /** What a tap asks the caller to do. */
    sealed class Act {
        /** The link is to be sent. Its result comes back through [landed]. */
        data class SendLink(val answer: ComputerAnswer) : Act()

        /** An answer with nowhere to send the link: the question is over. */
        data object EndForGood : Act()

        /** A tap that reached a question already sending or sent, e.g. a fast double-tap. */
        data object Ignored : Act()
    }

    /**
     * The answer a tap settles. Only the asking stage and a failed send take an
     * answer; while sending or once sent the tap is ignored.
     */
    fun answer(answer: ComputerAnswer): Pair<ComputerQuestion, Act> = when (stage) {
        // A failed send takes a new answer just like the first ask, so the person can retry or
        // change their mind. An answer that sends no link leaves the stage unchanged; only the act
        // ends the question.
        Stage.Asking, is Stage.NotSent -> when {
            // Nowhere to send the link, so there is nothing to send.
            !answer.sendsLink -> this to Act.EndForGood
            else -> ComputerQuestion(Stage.Sending(answer)) to Act.SendLink(answer)
        }
        is Stage.Sending, is Stage.Sent -> this to Act.Ignored
    }

    /**
     * The send came back, whether or not it went anywhere. An address reported by
     * the outcome wins over the typed [email]. Ignored unless a send is under way.
     */
    fun landed(outcome: ComputerLink.Outcome, email: String?): ComputerQuestion {
        // A result that arrives while not sending, such as a late or repeated one, leaves the
        // question as it is.
        val at = stage as? Stage.Sending ?: return this
        // A typed address of only spaces counts as none, so a success with it still becomes
        // NotSent.
        val to = (outcome as? ComputerLink.Outcome.Sent)?.to
            ?: email?.trim()?.takeIf { it.isNotEmpty() }
        // A success with no address to show is not treated as a success.
        return if (!outcome.saysSent || to == null) ComputerQuestion(Stage.NotSent(at.answer))
        else ComputerQuestion(Stage.Sent(at.answer, to))
    }

    /** The answer this question holds, wherever its flow is in it. */
    val chosen: ComputerAnswer? get() = when (val s = stage) {
        // Asking is the only stage without an answer; every other stage keeps the one that started
        // the send.
        Stage.Asking -> null
        is Stage.Sending -> s.answer
        is Stage.Sent -> s.answer
        is Stage.NotSent -> s.answer
    }

    /** True until the link has been sent. */
    val asks: Boolean get() = stage !is Stage.Sent

    /** Whether a tap means anything: not while a send is under way. */
    val takesTaps: Boolean get() = stage !is Stage.Sending

    /** The address the link went to, once sent. */
    val sentTo: String? get() = (stage as? Stage.Sent)?.to

    /** True when the link needs the phone's own mail to leave. */
    val offersPhoneMail: Boolean get() = stage is Stage.NotSent

    /** True once the send has come back, either way. */
    val continues: Boolean get() = stage is Stage.Sent || stage is Stage.NotSent

    companion object {
        /** The journal row for the answer a tap gave. */
        fun journalAnswer(answer: ComputerAnswer, atMs: Long): AppAct = AppAct(
            kind = AppAct.Kind.ACTION,
            atMs = atMs,
            fields = mapOf(
                "action" to AppAct.Value.Id("onboarding.computer.answer"),
                "outcome" to AppAct.Value.Id(answer.wire),
            ),
        )

        /**
         * The journal row for what came of the link. Only the outcome is kept, never
         * the email address.
         */
        fun journalLink(outcome: ComputerLink.Outcome, atMs: Long): AppAct = AppAct(
            kind = AppAct.Kind.ACTION,
            atMs = atMs,
            fields = mapOf(
                "action" to AppAct.Value.Id("onboarding.computer.link"),
                "outcome" to AppAct.Value.Id(outcome.journalName),
            ),
        )
    }
}
