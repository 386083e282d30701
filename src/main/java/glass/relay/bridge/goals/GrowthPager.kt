package glass.relay.bridge.goals

/**
 * Display-window mechanics for an append-only Growth list. The caller supplies the row
 * identity through [idOf].
 */
data class GrowthPager<R>(
    val limit: Int = 30,
    val rows: List<R> = emptyList(),
    /**
     * The provider reported a full page and, for later pages, at least one new row.
     */
    val more: Boolean = false,
    val loaded: Boolean = false,
    private val idOf: (R) -> String,
) {
    /**
     * The cursor is the id of the last row. It is null when rows are empty or paging has stopped,
     * so no further page is asked for.
     */
    val nextBefore: String?
        get() = if (more) rows.lastOrNull()?.let(idOf) else null

    /** Replaces the rows with the first page, dropping repeated ids. */
    fun first(page: List<R>): GrowthPager<R> = copy(
        rows = page.distinctBy(idOf),
        more = page.size >= limit.coerceAtLeast(1),
        loaded = true,
    )

    /** Append only rows whose identity is not already on screen. */
    fun next(page: List<R>): GrowthPager<R> {
        val known = rows.map(idOf).toHashSet()
        // add() is false for an id already seen, so repeats within the page are dropped too.
        val unique = page.filter { known.add(idOf(it)) }
        // A full page made only of repeats stops paging. Example: limit 30, all 30 ids already
        // shown gives more = false.
        return copy(
            rows = rows + unique,
            more = page.size >= limit.coerceAtLeast(1) && unique.isNotEmpty(),
            loaded = true,
        )
    }
}
