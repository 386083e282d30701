/*
 * Holds a person's conversation id, username and optional window end time, read from a JSON object
 * by decode; window hands that end time and the caller's now to ReplyWindow.
 */
package glass.relay.bridge.people

data class PersonDM(
    val conversationId: String,
    val username: String,
    val windowEndsAt: Long? = null,
) {
    /**
     * The middle ReplyWindow argument is always null here.
     */
    fun window(now: Long): ReplyWindow = ReplyWindow(windowEndsAt, null, now)

    companion object {
        fun decode(v: Any?): PersonDM {
            val o = PeopleJson.obj(v)
            return PersonDM(
                conversationId = PeopleJson.strOr(o, "conversation_id"),
                username = PeopleJson.strOr(o, "username"),
                windowEndsAt = PeopleJson.dateLoose(o, "window_ends_at"),
            )
        }
    }
}
