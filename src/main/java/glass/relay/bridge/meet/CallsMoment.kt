package glass.relay.bridge.meet

import glass.relay.bridge.people.MobileNumber
import java.util.Locale

/** The Calls square's state as one ladder of steps:
 * give us your number → calling → text us → texting → texted back.
 * Every transition either moves forward or leaves the step alone, except
 * [refused], which steps an in-flight step back to its question. */
data class CallsMoment(val step: Step = Step.NUMBER) {

    /** Our own tap asking to be called. */
    fun calledMe(): CallsMoment = if (step == Step.NUMBER) copy(step = Step.CALLING) else this

    /** Our own tap asking to be texted. */
    fun textedMe(): CallsMoment = if (step == Step.TEXT) copy(step = Step.TEXTING) else this

    /** Applies a moment reported by the relay. An absent or unknown moment
     * completes whichever step is in flight. */
    fun proven(moment: String? = null): CallsMoment = when (moment) {
        "recording" -> this
        "call" -> if (step == Step.NUMBER || step == Step.CALLING) copy(step = Step.TEXT) else this
        "text", "texted" -> copy(step = Step.TEXT_BACK)
        else -> when (step) {
            // With no moment or an unknown one, a pending call counts as done, so the ladder moves
            // on to the text step.
            Step.CALLING -> copy(step = Step.TEXT)
            Step.TEXTING -> copy(step = Step.TEXT_BACK)
            else -> this
        }
    }

    /** A declined request: the in-flight step goes back to asking the same
     * question again. */
    fun refused(): CallsMoment = when (step) {
        // Only in-flight steps step back. A settled step such as TEXT_BACK stays put, so a late
        // refusal cannot undo it.
        Step.CALLING -> copy(step = Step.NUMBER)
        Step.TEXTING -> copy(step = Step.TEXT)
        else -> this
    }

    /** An in-flight step: waiting on the relay. */
    val waits: Boolean get() = step == Step.CALLING || step == Step.TEXTING

    /** Past the call step. */
    val called: Boolean get() = step == Step.TEXT || step == Step.TEXTING || step == Step.TEXT_BACK

    /** The string key for the button's label. */
    val buttonKey: String get() = when (step) {
        // This when lists every Step, so adding a step will not compile until it gets a label.
        Step.CALLING -> "meet_calls_calling"
        Step.TEXTING -> "meet_calls_texting"
        Step.NUMBER -> "meet_calls_call_me"
        Step.TEXT -> "meet_calls_text_me"
        Step.TEXT_BACK -> "meet_calls_text_back"
    }

    /** Ladder steps, in order. */
    enum class Step { NUMBER, CALLING, TEXT, TEXTING, TEXT_BACK }

    companion object {
        /** The line of the latest proof that carries no recording. */
        fun proofLine(proofs: List<MeetProof>): String? =
            proofs.lastOrNull { it.recording == null }?.line

        /** The latest proof that carries a recording. */
        fun recording(proofs: List<MeetProof>): MeetProof? =
            proofs.lastOrNull { it.recording != null }

        /** Call length as "m:ss", rounded to whole seconds; null when not
         * positive. */
        fun length(seconds: Double): String? {
            // Rounding happens before the check, so 0.4 s gives null and 0.5 s gives "0:01". For
            // example, 125.6 s becomes 126 s and gives "2:06".
            val s = Math.round(seconds).toInt()
            if (s <= 0) return null
            // Locale.ROOT keeps the digits ASCII whatever the device locale is. Minutes are not
            // capped, so 3725 s gives "62:05".
            return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
        }

        /** The number field's initial text: the first non-empty of the
         * recorded number and the order's number, spelled out; empty when
         * neither gives one. */
        fun prefill(recorded: String?, fromOrder: String?): String =
            listOfNotNull(recorded, fromOrder).firstOrNull { it.isNotEmpty() }
                ?.let { MobileNumber.spelled(it) }.orEmpty()

        /** An `sms:` link to the relay's number, or null when the number
         * cannot be read as E.164. */
        fun messagesUrl(relayNumber: String?): String? {
            if (relayNumber == null) return null
            val rent = MobileNumber.reading(relayNumber, null)
                as? MobileNumber.Reading.E164 ?: return null
            // A link is made only from an E.164 reading that has a value. Any other reading gives
            // null.
            val value = rent.value ?: return null
            return "sms:" + value
        }
    }
}
