package glass.relay.bridge.meet

import org.json.JSONObject

/// Everything the diet card shows, decoded from the frame's payload. Every part is optional.
class MeetFitnessCard(
    offers: List<MeetOffer> = emptyList(),
    val macros: MeetFitnessMacros? = null,
    val meal: MeetFitnessMeal? = null,
) {
    /// The offers, keeping only the first one of each id.
    val offers: List<MeetOffer> = offers.distinctBy { it.id }

    /// The offers a user can act on, in payload order.
    val ways: List<MeetOffer>
        get() = offers.filter { MeetFitness.tap(it) != null }

    /**
     * Compares the deduplicated offers, so cards built from lists that differ only by repeated ids
     * are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is MeetFitnessCard && other.offers == offers && other.macros == macros && other.meal == meal

    override fun hashCode(): Int = listOf(offers, macros, meal).hashCode()

    override fun toString(): String = "MeetFitnessCard(offers=$offers, macros=$macros, meal=$meal)"

    companion object {
        /// Reads a payload of any shape — `{}`, a whole card — into the fields.
        /// Missing values stay missing.
        fun decode(payload: JSONObject?): MeetFitnessCard {
            // A null payload yields an empty card, not an error.
            payload ?: return MeetFitnessCard()
            val array = payload.optJSONArray("offers")
            // A missing offers key gives no offers; entries that are not objects, or that
            // MeetOffer.decode rejects, are skipped.
            val offers = array?.let { arr ->
                (0 until arr.length()).mapNotNull { MeetOffer.decode(arr.opt(it) as? JSONObject) }
            } ?: emptyList()
            return MeetFitnessCard(
                offers = offers,
                macros = MeetFitnessMacros.decode(payload.opt("macros")),
                meal = MeetFitnessMeal.decode(payload.opt("meal")),
            )
        }
    }
}
