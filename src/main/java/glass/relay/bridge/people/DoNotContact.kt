package glass.relay.bridge.people

/** Do-not-contact state; `locked` when it is on for an `unsubscribe` reason. */
data class DoNotContact(
    val on: Boolean = false,
    val reason: String = "",
    val at: Long? = null,
) {
    /**
     * Only the "unsubscribe" reason locks. Other reasons leave it on but not locked.
     */
    val locked: Boolean get() = on && reason == "unsubscribe"

    companion object {
        fun decode(v: Any?): DoNotContact {
            val o = PeopleJson.obj(v)
            return DoNotContact(
                PeopleJson.bool(o, "on", false),
                PeopleJson.strOr(o, "reason"),
                PeopleJson.dateLoose(o, "at"),
            )
        }
    }
}
