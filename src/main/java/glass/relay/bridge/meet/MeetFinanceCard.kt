package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * The finance chapter's card on the Meet screen: an optional plain-words [summary] and the open
 * [MeetOffer]s, among them the `connect` tiles for the bank and brokerage doors.
 */
class MeetFinanceCard(summary: String? = null, offers: List<MeetOffer> = emptyList()) {
    /** The summary, trimmed; a blank one reads as none. */
    val summary: String? = summary?.trim()?.takeIf { it.isNotEmpty() }

    /** The open offers with repeated ids dropped, in the order they were presented. */
    val offers: List<MeetOffer> = offers.distinctBy { it.id }

    /** The connect tiles this card typed for a door — those [MeetFinance.door] recognises. */
    val doors: List<MeetOffer>
        get() = offers.filter { it.kind == MeetOffer.Kind.CONNECT && MeetFinance.door(it) != null }

    /** The card's doors THIS PHONE can open. */
    fun doors(here: Set<MeetFinanceDoor>): List<MeetOffer> = doors.filter { MeetFinance.door(it) in here }

    /**
     * Compares the trimmed summary and the de-duplicated offers, so cards that differ only in
     * summary spacing or repeated offer ids are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is MeetFinanceCard && other.summary == summary && other.offers == offers

    /**
     * Hashes the same two fields that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int = listOf(summary, offers).hashCode()

    override fun toString(): String = "MeetFinanceCard(summary=$summary, offers=$offers)"

    companion object {
        /** The hand's payload map; a missing payload is the empty card. */
        fun decode(payload: JSONObject?): MeetFinanceCard {
            if (payload == null) return MeetFinanceCard()
            // A missing or non-array offers key means no offers. Entries that are not objects, or
            // that MeetOffer.decode rejects, are skipped rather than failing the card.
            val raw = payload.optJSONArray(MeetFinanceWire.OFFERS)
            return MeetFinanceCard(
                summary = payload.opt(MeetFinanceWire.SUMMARY) as? String,
                offers = raw?.let { array -> (0 until array.length()).mapNotNull { MeetOffer.decode(array.opt(it) as? JSONObject) } }
                    ?: emptyList()
            )
        }
    }
}
