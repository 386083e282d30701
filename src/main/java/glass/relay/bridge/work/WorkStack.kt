package glass.relay.bridge.work

/**
 * The stacking model.
 *
 * The surface keeps a `passed` list of ids, in the order they were passed,
 * and orders the items from it.
 */
object WorkStack {
    /**
     * The items never passed, in their given order, followed by the passed
     * ones that are still present, in the order they were passed.
     */
    fun order(items: List<WorkLayout.Item>, passed: List<String>): List<WorkLayout.Item> {
        val known = items.map { it.id }.toSet()
        // Drops passed ids whose items are gone and keeps the pass order of the rest.
        val done = passed.filter { it in known }

        // Everything else, then the ones that have been passed, oldest first.
        return items.filterNot { it.id in done.toSet() } + done.mapNotNull { id -> items.firstOrNull { it.id == id } }
    }

    /** Appends [id] to [passed], dropping an earlier entry for it and any id no longer among [items]. */
    fun pass(id: String, passed: List<String>, items: List<WorkLayout.Item>): List<String> {
        val known = items.map { it.id }.toSet()
        // The id is appended even when it is not among items. For example, passing "b" over
        // ["a","b","x"] with items a, b, c gives ["a","b"].
        return passed.filter { it != id && it in known } + id
    }

    /**
     * Passes every item ordered before [id], in order, and returns the new
     * `passed` list; `null` when [id] is not among the ordered items.
     */
    fun bringToTop(id: String, items: List<WorkLayout.Item>, passed: List<String>): List<String>? {
        val ordered = order(items, passed)
        val index = ordered.indexOfFirst { it.id == id }
        if (index < 0) return null
        // With items a, b, c and nothing passed, raising "c" passes a then b, so the order becomes
        // c, a, b. At index 0 the list comes back unchanged.
        return ordered.subList(0, index).fold(passed) { acc, item -> pass(item.id, acc, items) }
    }

    /** The second item of [ordered], if there is one. */
    fun next(ordered: List<WorkLayout.Item>): WorkLayout.Item? = ordered.getOrNull(1)
}
