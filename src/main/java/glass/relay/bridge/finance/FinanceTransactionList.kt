package glass.relay.bridge.finance

/**
 * The transactions accumulated over successive pages for one query.
 *
 * A page that adds no new rows ends the paging, so a cursor that does not
 * advance cannot loop forever.
 */
data class FinanceTransactionList(
    val query: FinanceTransactionQuery,
    val rows: List<FinanceTransaction> = emptyList(),
    /** Whether a further page may exist. */
    val more: Boolean = true,
    /** Whether any page has been taken in yet. */
    val loaded: Boolean = false,
) {
    /** The next request, by the advice the last page gave. */
    val next: FinanceTransactionQuery? get() =
        when {
            !more -> null
            // The first request starts from the beginning, whatever cursor the query carried.
            !loaded -> query.copy(before = null)
            else ->
                rows.lastOrNull()?.let {
                    // The cursor is the last row's id. A loaded but empty list gives no next
                    // request.
                    query.copy(before = it.id)
                }
        }

    /** Loaded, and nothing found. Before the first page this is `false`. */
    val isEmpty: Boolean get() = loaded && rows.isEmpty()

    /**
     * Fold a page in. A row we already have does not get a second place,
     * and `more` only holds if the page brought something new.
     */
    fun take(page: FinanceTransactionPage): FinanceTransactionList {
        val known = rows.mapTo(mutableSetOf()) { it.id }
        // Set.add returns false for an id already seen, which also drops duplicates within the
        // same page.
        val added = page.transactions.filter { known.add(it.id) }
        return copy(
            rows = rows + added,
            more = page.more && added.isNotEmpty(),
            loaded = true,
        )
    }
}
