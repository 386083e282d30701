package glass.relay.bridge.people

import org.json.JSONObject

/**
 * The local row model of one lead, decoded from the server's lead entries.
 * `proposedStage` is a pending suggestion that can be accepted or dismissed.
 */
data class LeadRow(
    val personId: String,
    val name: String,
    val org: String = "",
    val temp: String = "warm",
    val stage: String = "new",
    val stageConfirmed: Boolean = true,
    val proposedStage: String? = null, // a pending suggestion, awaiting accept/dismiss
    val nextStep: String = "",
    val nextDue: String? = null,
    val deal: Deal? = null,
    val lists: List<String> = emptyList(),
    val waiting: Boolean = false,
    val lastAt: Long? = null, // parsed from the entry's last_at
    val lastChannel: String? = null,
    val dnc: Boolean = false,
) {
    /** The name shown for a lead — a dash when the name is blank. */
    val displayName: String get() = name.trim().ifEmpty { "—" }

    companion object {
        /** Decode one lead entry into a [LeadRow]. Throws [Unreadable] when a `lists` entry is not a string;
         * an absent `deal` and other optionals stay null. */
        fun decode(v: Any?): LeadRow {
            val o = PeopleJson.obj(v)
            val personId = PeopleJson.str(o, "person_id")
            val name = PeopleJson.strOr(o, "name")
            val org = PeopleJson.strOr(o, "org")
            // These defaults match the constructor's, so a missing key decodes like an omitted
            // argument.
            val temp = PeopleJson.strOr(o, "temp", "warm")
            val stage = PeopleJson.strOr(o, "stage", "new")
            val stageConfirmed = PeopleJson.bool(o, "stage_confirmed", true)
            val proposedStage = PeopleJson.strNonEmpty(o, "proposed_stage")
            val nextStep = PeopleJson.strOr(o, "next_step")
            val nextDue = PeopleJson.strNonEmpty(o, "next_due")
            // optJSONObject yields null when deal is absent or not an object, so a malformed deal
            // is dropped instead of failing the row.
            val deal = o.optJSONObject("deal")?.let { Deal.decode(it) }
            // One non-string entry makes the whole lead fail to decode rather than being skipped.
            val lists = PeopleJson.list(o, "lists") { e -> e as? String ?: throw Unreadable() }
            val waiting = PeopleJson.bool(o, "waiting", false)
            val lastAt = PeopleJson.dateLoose(o, "last_at")
            val lastChannel = PeopleJson.strNonEmpty(o, "last_channel")
            val dnc = PeopleJson.bool(o, "dnc", false)
            // Arguments are positional, and several neighbours are Strings, so a reordering of the
            // constructor compiles and silently swaps fields.
            return LeadRow(
                personId,
                name,
                org,
                temp,
                stage,
                stageConfirmed,
                proposedStage,
                nextStep,
                nextDue,
                deal,
                lists,
                waiting,
                lastAt,
                lastChannel,
                dnc,
            )
        }
    }
}
