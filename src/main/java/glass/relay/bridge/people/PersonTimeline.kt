package glass.relay.bridge.people

import org.json.JSONException
import org.json.JSONObject

/**
 * One contact in context: the card, what happened with them, and what is owed either way.
 */
data class PersonTimeline(
    val person: PersonCard,
    val timeline: List<TimelineItem> = emptyList(),
    val owed: List<OwedItem>? = null,
) {

    /** The timeline, newest first. */
    val ordered: List<TimelineItem>
        get() = timeline.sortedByDescending { it.at }

    /** Whether there is anything owed to show at all. */
    val showsOwed: Boolean
        get() = !owed.isNullOrEmpty()

    /** What the owner owes this person. */
    val ownerOwes: List<OwedItem>
        get() = (owed ?: emptyList()).filter { it.ownerOwes }

    /** What this person owes the owner. */
    val owesOwner: List<OwedItem>
        get() = (owed ?: emptyList()).filter { !it.ownerOwes }

    companion object {

        /**
         * Decoding runs inside PeopleJson.read. The owed field goes through listOpt and stays
         * nullable, and a null owed reads the same as an empty one in showsOwed, ownerOwes and
         * owesOwner.
         */
        fun decode(payload: Any?): PersonTimeline? = PeopleJson.read {
            val obj = PeopleJson.obj(payload)
            // The timeline is kept in payload order. The ordered property sorts it newest first
            // again on every read, and never stores the result.
            PersonTimeline(
                PersonCard.from(obj.opt("person")),
                PeopleJson.list(obj, "timeline", TimelineItem::from),
                PeopleJson.listOpt(obj, "owed", OwedItem::from),
            )
        }

        /** The request for the contact-in-context card. */
        fun request(id: String): JSONObject = JSONObject().put("id", id)

        /** The request to let a contact go, forward. */
        @Throws(JSONException::class)
        fun remove(id: String): JSONObject = JSONObject().put("id", id)

        /** The request to hold two cards as one — two faces, one past. */
        fun merge(keep: String, gone: String): JSONObject = JSONObject()
            .put("keep", keep)
            .put("gone", gone)

        /** The request to retract a merge, if it was wrong. */
        @Throws(JSONException::class)
        fun unmerge(mergeId: String): JSONObject = JSONObject().put("merge_id", mergeId)

        /**
         * The one-word sight, made: yes or no. The answer travels with the interaction's id.
         */
        fun confirm(interaction: String, yes: Boolean): JSONObject = JSONObject()
            .put("interaction_id", interaction)
            .put("yes", yes)
    }
}
