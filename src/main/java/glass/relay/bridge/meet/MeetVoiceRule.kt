package glass.relay.bridge.meet

/**
 * When the Meet is voice and when it is text, and the moment it changes its mind.
 *
 * This object knows no Android.
 */
object MeetVoiceRule {

    /**
     * How long a voice turn gets to open, counted from the moment the Question is
     * asked, before the Meet falls back to text.
     */
    const val OPEN_DEADLINE_MS = 15_000L

    /**
     * Which beat the Meet shows for a voice availability.
     */
    enum class Beat { MEET, NO_CREDIT }

    /**
     * Only NO_CREDIT has its own beat, and null or any other availability shows MEET.
     */
    fun beat(voice: VoiceAvailability?): Beat =
        if (voice == VoiceAvailability.NO_CREDIT) Beat.NO_CREDIT else Beat.MEET

    /**
     * What [start] decides: the mode, and for text, why.
     */
    data class Start(val mode: MeetMode, val reason: MeetTextReason?)

    /**
     * How a Meet begins.
     *
     * voice is the ambient probe as it stands right now; null is treated like OK.
     * A denied microphone sends a Meet that could talk to text instead.
     */
    fun start(voice: VoiceAvailability?, microphone: MeetPermission = MeetPermission.GRANTED): Start =
        when (voice) {
            /**
             * A null probe means no answer yet, so only the microphone can keep the Meet from
             * voice.
             */
            VoiceAvailability.OK, null -> when (microphone) {
                MeetPermission.DENIED -> Start(MeetMode.TEXT, MeetTextReason.MICROPHONE_OFF)
                else -> Start(MeetMode.VOICE, null)
            }
            VoiceAvailability.REFUSED -> Start(MeetMode.TEXT, MeetTextReason.GETTING_READY)
            VoiceAvailability.DOWN -> Start(MeetMode.TEXT, MeetTextReason.DOWN)
            VoiceAvailability.NO_CREDIT -> Start(MeetMode.TEXT, MeetTextReason.NO_CREDIT)
        }

    /**
     * What [next] looks at to decide whether the mode should change.
     */
    data class Watch(
        /** The ambient probe's current answer. */
        val availability: VoiceAvailability? = null,
        val turnOpen: Boolean = false,
        /** When the Question in hand was asked, or null while nothing is asked. */
        val askedAtMs: Long? = null,
        val openedSinceAsk: Boolean = false,
        val faulted: Boolean = false,
        val microphone: MeetPermission? = null,
        val nowMs: Long,
    )

    /**
     * A change to the mode, carrying its own reason.
     */
    sealed class Switch {
        /**
         * In next, opens is false only when a turn is already open.
         */
        data class ToVoice(val opens: Boolean) : Switch()
        data class ToText(val reason: MeetTextReason) : Switch()
    }

    /**
     * Whether the mode should change now.
     * `null` means leave it exactly as it is.
     */
    fun next(mode: MeetMode, reason: MeetTextReason?, watch: Watch): Switch? {
        return when (mode) {
            MeetMode.VOICE -> when {
                // This check comes first so that a turn already open is never cut off, even when
                // the probe now reports DOWN, NO_CREDIT or REFUSED.
                watch.turnOpen -> null // an open turn is left alone
                // The availability checks come before the fault check, so a probe answer names the
                // reason ahead of a failed turn.
                watch.availability == VoiceAvailability.DOWN -> Switch.ToText(MeetTextReason.DOWN)
                watch.availability == VoiceAvailability.NO_CREDIT -> Switch.ToText(MeetTextReason.NO_CREDIT)
                watch.availability == VoiceAvailability.REFUSED ->
                    Switch.ToText(reason = MeetTextReason.GETTING_READY)
                // A turn that faulted before it ever opened.
                !watch.openedSinceAsk && watch.faulted -> {
                    // A denied microphone says so; anything else did not open.
                    val reason = if (watch.microphone == MeetPermission.DENIED)
                        // A null or granted microphone counts as a plain failure to open.
                        MeetTextReason.MICROPHONE_OFF else MeetTextReason.DID_NOT_OPEN
                    Switch.ToText(reason)
                }
                // The deadline counts only while a Question is in hand and no turn has opened
                // since it was asked. For example, asked at 1_000 and now 16_000 gives 15_000,
                // which reaches the deadline, so the Meet goes to text with DID_NOT_OPEN.
                watch.askedAtMs != null &&
                    !watch.openedSinceAsk &&
                    watch.nowMs - watch.askedAtMs >= OPEN_DEADLINE_MS ->
                    Switch.ToText(MeetTextReason.DID_NOT_OPEN)
                else -> null
            }
            // DID_NOT_OPEN has no way back to voice here except an open turn, which means the user
            // taps from the status line.
            MeetMode.TEXT -> when {
                // The turn is already open, so the switch carries opens = false and does not start
                // another.
                watch.turnOpen -> Switch.ToVoice(opens = false)
                // Voice came back after being unavailable.
                watch.availability == VoiceAvailability.OK &&
                    reason in setOf(MeetTextReason.DOWN, MeetTextReason.NO_CREDIT,
                        MeetTextReason.GETTING_READY) ->
                    Switch.ToVoice(opens = true)
                // The microphone was granted after being off.
                reason == MeetTextReason.MICROPHONE_OFF && watch.microphone == MeetPermission.GRANTED ->
                    Switch.ToVoice(opens = true)
                else -> null
            }
        }
    }

    /** String keys for the screen's copy; the words themselves are not kept here. */
    const val PLACEHOLDER_KEY = "meet_type_your_answer"
    const val CONTINUE_IN_TEXT_KEY = "meet_continue_in_text"
    const val NO_CREDIT_LINE_KEY = "meet_voice_no_credit_line"

    /** Key of the "See your credits" label. */
    const val SEE_CREDITS_KEY = "meet_see_credits"

    /** Key of the status line shown for a text reason. */
    fun statusKey(reason: MeetTextReason?): String = when (reason) {
        MeetTextReason.DOWN -> "meet_status_voice_unavailable"
        MeetTextReason.NO_CREDIT -> "meet_status_voice_needs_credits"
        MeetTextReason.MICROPHONE_OFF -> "meet_status_microphone_off"
        MeetTextReason.GETTING_READY -> "meet_status_voice_getting_ready"
        // did not open, and the nothing-here-yet case, are both "you can still talk".
        MeetTextReason.DID_NOT_OPEN, null -> "meet_status_tap_to_talk"
    }

    /** Whether tapping the status line of [statusKey] opens voice. */
    fun statusOpensVoice(reason: MeetTextReason?): Boolean =
        reason == null || reason == MeetTextReason.DID_NOT_OPEN ||
            reason == MeetTextReason.GETTING_READY
}
