/*
 * Decodes one commitment object through PeopleJson and derives an id and the owing direction from
 * its way string.
 */
package glass.relay.bridge.people

import org.json.JSONObject

/** A commitment, with [ownerOwes] telling which side owes it. */
data class OwedItem(
    val heardId: String,
    val way: String,
    val what: String,
    val saidAt: Long? = null,
    val state: String = "",
    val reason: String = "",
) {
    /**
     * Joins heard_id and way, so heard_id h1 with way owner_owes gives h1/owner_owes.
     */
    val id: String get() = "$heardId/$way"
    val ownerOwes: Boolean get() = way == "owner_owes"

    companion object {
        /**
         * Missing or non-string heard_id or way throws Unreadable; an unreadable said_at becomes
         * null instead of failing the item.
         */
        fun from(value: Any?): OwedItem {
            val o = PeopleJson.obj(value)
            return OwedItem(
                heardId = PeopleJson.str(o, "heard_id"),
                way = PeopleJson.str(o, "way"),
                what = PeopleJson.strOr(o, "what"),
                saidAt = PeopleJson.dateLoose(o, "said_at"),
                state = PeopleJson.strOr(o, "state"),
                // Absent reads as "".
                reason = PeopleJson.strOr(o, "reason"),
            )
        }
    }
}
