package glass.relay.bridge.people

/** One row of the inbox list. */
data class WaitingRow(
    val personId: String,
    val name: String,
    val temp: String        = "warm",
    val stage: String       = "new",
    val why: String         = "their_turn",
    val channel: String?    = null,
    val since: Long?        = null,
    val line: String        = "",
    val windowEndsAt: Long? = null,
    val draftId: String?    = null,
) {
    /**
     * A blank or whitespace-only name, such as "  ", shows as "—". The stored name is left
     * untrimmed.
     */
    val displayName: String get() = name.trim().ifEmpty { "—" }

    /** The channel glyph when the channel is known, else semantic — clock when
     *  something came DUE, people when it's just your turn. */
    val glyph: PeopleGlyph get() = when (channel) {
        "text" -> PeopleGlyph.TEXT
        "mail" -> PeopleGlyph.EMAIL
        "dm" -> PeopleGlyph.DM
        "call" -> PeopleGlyph.CALL_IN
        else -> if (why == "due") PeopleGlyph.CLOCK else PeopleGlyph.PEOPLE
    }

    companion object {
        /**
         * Arguments are positional and must follow the constructor order. The fallbacks repeat the
         * constructor defaults, so absent keys give the same row as a default-built one.
         */
        fun decode(v: Any?): WaitingRow { val o = PeopleJson.obj(v); return WaitingRow(
            PeopleJson.str(o,"person_id"), PeopleJson.strOr(o,"name"),
            PeopleJson.strOr(o,"temp","warm"), PeopleJson.strOr(o,"stage","new"),
            PeopleJson.strOr(o,"why","their_turn"),
            PeopleJson.strNonEmpty(o,"channel"), PeopleJson.dateLoose(o,"since"),
            PeopleJson.strOr(o,"line"), PeopleJson.dateLoose(o,"window_ends_at"),
            PeopleJson.strNonEmpty(o,"draft_id")) }
    }
}
