/*
 * Holds one direct-message line and builds it from a JSON object through PeopleJson helpers, with
 * direction defaulting to "in" when the object leaves it out.
 */
package glass.relay.bridge.people

/** One DM line in the thread. */
data class DmItem(
    val id: String,
    val direction: String,            // "in" (theirs) | "out" (yours)
    val at: Long,
    val text: String,
    val attachment: String? = null,
    val replyTo: String? = null,
) {
    /**
     * Any direction other than "out", including an unexpected value, counts as theirs.
     */
    val isTheirs: Boolean get() = direction != "out"

    companion object {
        fun decode(v: Any?): DmItem {
            val o = PeopleJson.obj(v)
            // The JSON key "reply_to" fills replyTo.
            return DmItem(
                id = PeopleJson.str(o, "id"),
                direction = PeopleJson.strOr(o, "direction", "in"),
                at = PeopleJson.date(o, "at"),
                text = PeopleJson.strOr(o, "text"),
                attachment = PeopleJson.strNonEmpty(o, "attachment"),
                replyTo = PeopleJson.strNonEmpty(o, "reply_to"),
            )
        }
    }
}
