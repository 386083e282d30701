package glass.relay.bridge.people

/**
 * Which actions a contact card offers, and the data each one needs. Pure and wire-free —
 * every action's value is a number, an address, or an instruction line; an action whose
 * data is missing is simply not offered.
 */
object PersonActions {

    /** The mail-account kinds that make a draft-a-reply offerable. */
    val mailKinds = setOf("gmail", "outlook", "microsoft")

    /** True when any of [kinds] (case-insensitive) is a mail account kind. */
    fun mailConnected(kinds: List<String>): Boolean =
        kinds.any { it.lowercase() in mailKinds }

    /**
     * The actions the card offers: calls need a dialable phone number; texting needs a
     * non-empty phone number; draft-a-reply needs an email handle AND a mail connection.
     */
    fun offered(card: PersonCard, mailConnected: Boolean): List<Action> = buildList {
        // All three call actions share one test, so they are offered together or not at all.
        if (dialNumber(card) != null) {
            add(Action.CALL)
            add(Action.CALL_FOR_ME)
            add(Action.PUT_ME_THROUGH)
        }
        // Texting needs only a non-empty number, not a dialable one, so TEXT can appear without
        // the call actions.
        if (textNumber(card) != null) add(Action.TEXT)
        if (mailConnected && card.handles("email").isNotEmpty()) add(Action.DRAFT_REPLY)
    }

    /** The card's dialable phone number, preferring a mobile one; null when none. */
    fun dialNumber(card: PersonCard): String? =
        card.handles("phone").filter { it.isDialable }
            .let { it.firstOrNull { h -> h.isMobile } ?: it.firstOrNull() }?.value

    /** The text recipient: prefers a mobile; any non-empty phone handle counts. */
    fun textNumber(card: PersonCard): String? {
        // This is not filtered by isDialable, so it may pick a different handle than dialNumber.
        val handles = card.handles("phone").filter { it.value.isNotEmpty() }
        return (handles.firstOrNull { it.isMobile } ?: handles.firstOrNull())?.value
    }

    /**
     * The `sms:` URI for the messaging handoff — the number's dialable core (a leading + and
     * digits), or null when fewer than three such characters remain.
     */
    fun textUri(card: PersonCard): String? {
        val number = textNumber(card) ?: return null
        // && binds tighter than ||, so '+' is kept only at index 0: "+1 (555) 010-2" becomes
        // "+15550102".
        val core = number.filterIndexed { i, c -> c == '+' && i == 0 || c in '0'..'9' }
        // The plus counts toward the three characters: "+12" yields a URI, "+1" does not.
        return if (core.length >= 3) "sms:$core" else null
    }

    /** The draft-reply target address, or null. */
    fun draftEmail(card: PersonCard): String? = card.handles("email").firstOrNull()?.value

    /**
     * The draft-a-reply instruction for the card's first email handle. Null when no email
     * handle is cached.
     */
    fun draftText(card: PersonCard): String? {
        val address = draftEmail(card) ?: return null
        return "Draft a reply to ${card.displayName} ($address) in my mail. Don't send it — leave it as a draft for me to read."
    }

    /** The call purpose from what the user typed: trimmed and capped at 500 chars; null when blank. */
    fun purpose(typed: String): String? {
        val trimmed = typed.trim()
        if (trimmed.isEmpty()) return null
        // The 500-character cap applies after trimming.
        return trimmed.take(500)
    }

    /** The actions a contact card can offer. */
    enum class Action { CALL, CALL_FOR_ME, PUT_ME_THROUGH, TEXT, DRAFT_REPLY }
}
