/*
 * Turns one decoded JSON value into a stage name, a count and a list of deals, each read through
 * PeopleJson helpers.
 */
package glass.relay.bridge.people

/** One stage's count and, optionally, its deals. */
data class StageSum(
    val stage: String,
    val count: Int,
    val deals: List<Deal> = emptyList(),
) {
    companion object {
        /**
         * Each entry of deals goes through Deal.decode, and count is read with 0 as its fallback.
         */
        fun decode(v: Any?): StageSum {
            val o = PeopleJson.obj(v)
            return StageSum(
                PeopleJson.str(o, "stage"),
                PeopleJson.int(o, "count", 0),
                PeopleJson.list(o, "deals") { Deal.decode(it) },
            )
        }
    }
}
