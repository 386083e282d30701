package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * The read gathered about the people you know, and where more can be met — the People part's reading card.
 * Pure; decoded from a JSON payload. Offers and people keep the first of each id.
 */
class MeetPeopleCard(
    offers: List<MeetOffer> = emptyList(),
    people: List<MeetPerson> = emptyList(),
    summary: String? = null,
) {
    /**
     * distinctBy keeps the first offer or person for each id and drops later duplicates.
     */
    val offers: List<MeetOffer> = offers.distinctBy { it.id }
    val people: List<MeetPerson> = people.distinctBy { it.id }
    val summary: String? = clean(summary)

    /** The offers that have a work row. */
    val ways: List<MeetOffer>
        get() = offers.filter { MeetPeopleWays.work(it) != null }

    /**
     * Equality and hashing use the de-duplicated lists and the cleaned summary, not the
     * constructor arguments.
     */
    override fun equals(other: Any?) = other is MeetPeopleCard && other.parts() == parts()
    override fun hashCode() = parts().hashCode()
    private fun parts() = listOf(offers, people, summary)
    override fun toString() = "MeetPeopleCard(offers=${offers.map { it.id }}, people=${people.map { it.id }}, summary=$summary)"

    companion object {
        /**
         * Entries that fail to decode are dropped, and a summary that is not a string is read as
         * null.
         */
        fun decode(payload: JSONObject): MeetPeopleCard = MeetPeopleCard(
            offers = payload.objects("offers").mapNotNull { MeetOffer.decode(it) },
            people = payload.objects("people").mapNotNull { MeetPerson.decode(it) },
            summary = payload.opt("summary") as? String,
        )
    }
}
