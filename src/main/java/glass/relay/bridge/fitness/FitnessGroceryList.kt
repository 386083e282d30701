package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import glass.relay.bridge.people.Unreadable
import org.json.JSONObject
import java.util.Locale

/**
 * What's needed to build the plan out.
 *
 * [items] keep their given order; [sections] groups consecutive items of the same aisle.
 */
data class FitnessGroceryList(
    val id: String,
    /** `null` when the plan didn't say when it was written. */
    val atMs: Long?,
    val title: String,
    val days: Int,
    val meals: List<String>,
    val items: List<FitnessGroceryItem>,
) {
    /** Each run of items in one aisle, with their indices in [items]. */
    val sections: List<Section>
        get() {
            // Rebuilt on every read, so keep the result rather than reading it again inside a
            // loop.
            val out = mutableListOf<Section>()
            items.forEachIndexed { index, item ->
                // Only the last section is extended; a repeated aisle later on opens a new one
                val open = out.lastOrNull()
                if (open != null && open.aisle == item.section) {
                    // Sections are immutable, so the last is swapped for a copy: aisles A, A, B, A
                    // give [A: 0, 1], [B: 2], [A: 3].
                    out[out.lastIndex] = open.copy(entries = open.entries + (index to item))
                } else {
                    out += Section(item.section, listOf(index to item))
                }
            }
            return out
        }

    /**
     * Each index is the item's position in items, the one checking expects.
     */
    data class Section(val aisle: GroceryAisle, val entries: List<Pair<Int, FitnessGroceryItem>>)

    /**
     * Tick or untick the line at [index], and only that line. An index out of range leaves the list as it is.
     */
    fun checking(index: Int, checked: Boolean): FitnessGroceryList {
        /**
         * Negative indices and an empty list fall here too.
         */
        if (index !in items.indices) return this
        val updated = items.toMutableList().also { it[index] = it[index].copy(checked = checked) }
        return copy(items = updated)
    }

    /**
     * The list out as text to send somewhere.
     *
     * What isn't fetched yet, walked aisle by aisle; ticked lines are left out, and aisles with
     * nothing left are skipped. The meals follow at the end.
     */
    fun shareText(
        aisleWord: (GroceryAisle) -> String,
        mealsWord: String,
        locale: Locale = Locale.getDefault(),
    ): String {
        val lines = buildList {
            if (title.isNotEmpty()) add(title)
            for (section in sections) {
                // Filtered first so an aisle whose lines are all ticked gets no heading either.
                val togo = section.entries.filterNot { it.second.checked }
                if (togo.isEmpty()) continue
                add((listOf(aisleWord(section.aisle)) + togo.map { "• ${it.second.line(locale)}" }).joinToString("\n"))
            }
            if (meals.isNotEmpty()) {
                add((listOf(mealsWord) + meals.map { "• $it" }).joinToString("\n"))
            }
        }
        return lines.joinToString("\n\n")
    }

    companion object {
        /**
         * A meal that isn't a string throws Unreadable, failing the whole list rather than
         * skipping that meal.
         */
        fun read(o: JSONObject) = FitnessGroceryList(
            id = PeopleJson.str(o, "id"),
            atMs = PeopleJson.dateOpt(o, "at"),
            title = PeopleJson.strOr(o, "title"),
            days = PeopleJson.int(o, "days", 0),
            meals = PeopleJson.list(o, "meals") { it as? String ?: throw Unreadable() },
            items = PeopleJson.list(o, "items") { FitnessGroceryItem.read(PeopleJson.obj(it)) },
        )
    }
}
