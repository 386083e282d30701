package glass.relay.bridge.people

/**
 * An Instagram DM thread. [window] uses the API's own [canReply] flag together with
 * [windowEndsAt].
 *
 * The wire field is `more`, not `has_more`; a missing field reads as `false`.
 */
data class IGThread(
    val re: String? = null,
    val personId: String,
    val conversationId: String = "",
    val username: String = "",
    val messages: List<DmItem> = emptyList(),
    val more: Boolean = false,
    val windowEndsAt: Long? = null,
    val canReply: Boolean = false,
    val whyNot: String? = null,
) {
    /** Oldest first. */
    val ordered: List<DmItem> get() = messages.sortedBy { it.at }

    /** The reply window at [now], from [windowEndsAt] and [canReply]. */
    fun window(now: Long): ReplyWindow = ReplyWindow(windowEndsAt, canReply, now)

    /**
     * Puts an older [page] before these messages, dropping ids already present, and takes its
     * [more]. The result carries no `re`.
     */
    fun prepending(page: IGThread): IGThread {
        // seen.add returns false for an id already held, so the filter drops page messages that
        // repeat these and also repeats within the page itself. Ids [a, b] with a page of [x, a,
        // x] give [x, a, b].
        val seen = messages.mapTo(HashSet()) { it.id }
        // The two lists are joined, not sorted; read [ordered] when timestamp order matters.
        return copy(re = null, messages = page.messages.filter { seen.add(it.id) } + messages, more = page.more)
    }

    companion object {
        /** A thread with no person id is not a thread. */
        fun decode(payload: Any?): IGThread? = PeopleJson.read {
            val o = PeopleJson.obj(payload)
            IGThread(
                re = PeopleJson.strNonEmpty(o, "re"),
                personId = PeopleJson.str(o, "person_id"),
                conversationId = PeopleJson.strOr(o, "conversation_id"),
                username = PeopleJson.strOr(o, "username"),
                messages = PeopleJson.list(o, "messages", DmItem.Companion::decode),
                more = PeopleJson.bool(o, "more", false),
                windowEndsAt = PeopleJson.dateLoose(o, "window_ends_at"),
                canReply = PeopleJson.bool(o, "can_reply", false),
                whyNot = PeopleJson.strNonEmpty(o, "why_not"),
            )
        }
    }
}
