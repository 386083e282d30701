package glass.relay.bridge.people

/** One item on someone's shared timeline — a call, a text, a sent letter, a confirmed meeting. */
data class TimelineItem(
    val id: String,
    val kind: String,        // call | text | voicemail | mail | dm | glasses
    val direction: String = "",  // in | out | ''
    val at: Long,
    val summary: String       = "",
    val confirmed: Boolean    = true,
    val callId: String?       = null,
) {
    /** A glasses meeting we only MAYBE heard happen (thin confirmation). */
    val isMaybe: Boolean get() = kind == "glasses" && !confirmed
    /** True when a recording of this exchange exists (call/voicemail). */
    val hasRecording: Boolean get() = (kind == "call" || kind == "voicemail") && callId != null

    /** Symbol per channel kind. */
    val glyph: PeopleGlyph get() = when (kind) {
        "voicemail" -> PeopleGlyph.VOICEMAIL
        "dm" -> PeopleGlyph.DM
        "call" -> if (direction == "in") PeopleGlyph.CALL_IN else PeopleGlyph.CALL_OUT
        "mail" -> PeopleGlyph.EMAIL
        "text" -> PeopleGlyph.TEXT
        "glasses" -> PeopleGlyph.GLASSES
        else -> PeopleGlyph.CLOCK
    }

    /** Hand-shaped verb per channel kind — "Called you", "You texted", "In person"
     *  — so the timeline reads as sentences instead of a "CALL IN" badge. */
    enum class Word { CALLED_YOU, CALL, VOICEMAIL, YOU_TEXTED, TEXT, YOU_WROTE, MAIL, YOU_REPLIED_ON_INSTAGRAM, INSTAGRAM_MESSAGE, IN_PERSON, MAYBE, OTHER }
    /**
     * Only "in" marks an incoming call, so an outgoing or blank-direction call reads as CALL. For
     * dm, mail and text only "out" gets the "you" form, so a blank direction falls back to the
     * neutral word.
     */
    val word: Word get() = when (kind) {
        "voicemail" -> Word.VOICEMAIL
        "dm" -> if (direction == "out") Word.YOU_REPLIED_ON_INSTAGRAM else Word.INSTAGRAM_MESSAGE
        "call" -> if (direction == "in") Word.CALLED_YOU else Word.CALL
        "mail" -> if (direction == "out") Word.YOU_WROTE else Word.MAIL
        "text" -> if (direction == "out") Word.YOU_TEXTED else Word.TEXT
        "glasses" -> if (confirmed) Word.IN_PERSON else Word.MAYBE
        else -> Word.OTHER
    }

    companion object {
        /**
         * The confirmed flag is read with a default of true, so only an explicit false makes a
         * glasses item a maybe. A call_id read through strNonEmpty is what leaves hasRecording
         * false.
         */
        fun from(value: Any?): TimelineItem {
            val o = PeopleJson.obj(value)
            return TimelineItem(
                id = PeopleJson.str(o, "id"),
                kind = PeopleJson.str(o, "kind"),
                direction = PeopleJson.strOr(o, "direction"),
                at = PeopleJson.date(o, "at"),
                summary = PeopleJson.strOr(o, "summary"),
                confirmed = PeopleJson.bool(o, "confirmed", true),
                callId = PeopleJson.strNonEmpty(o, "call_id"),
            )
        }
    }
}
