package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * One step of a growth path, with its status, optional material and cards.
 */
data class GrowthStep(
    val id: String,
    val ord: Int,
    val title: String,
    val why: String?,
    val status: Status,
    /** What this step asks you to do. */
    val brief: String?,
    val material: GrowthItem?,
    val cards: Int,
    val waiting: Int,
) {
    /** Offered only when this step has cards. */
    val offersQuiz: Boolean get() = cards > 0

    /** Offered until the step is done. */
    val offersDone: Boolean get() = status != Status.Done

    /**
     * Each wire value is the string the status field must match. Any other value decodes as
     * Unknown, which still offers Done.
     */
    enum class Status(val wire: String) {
        Todo("todo"), Doing("doing"), Done("done"), Unknown("unknown");
    }

    companion object {
        /**
         * Throws Unreadable when title is missing or not a string, or when material is present but
         * not an object.
         */
        fun decode(o: JSONObject): GrowthStep = GrowthStep(
            id = o.growthID("id"),
            ord = o.growthCount("ord"),
            title = (o.present("title") as? String) ?: throw Unreadable("title"),
            why = o.loopText("why"),
            status = o.growthWord("status", Status.entries, Status.Unknown) { it.wire },
            brief = o.loopText("brief"),
            // A material that is present but not an object is unreadable.
            material = o.present("material")?.let {
                GrowthItem.decode(it as? JSONObject ?: throw Unreadable("material"))
            },
            cards = o.growthCount("cards"),
            waiting = o.growthCount("waiting"),
        )

        /**
         * Sorts by [ord]; steps that share an ordinal keep their order from
         * the given list.
         */
        fun inOrder(path: List<GrowthStep>): List<GrowthStep> =
            path.withIndex()
                .sortedWith(compareBy({ it.value.ord }, { it.index }))
                .map { it.value }
    }
}
