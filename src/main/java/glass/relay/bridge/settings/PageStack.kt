package glass.relay.bridge.settings

/**
 * The settings back stack, saved so it can be restored later.
 *
 * Stored as page names rather than as page objects. Restoring resolves each name against the pages that
 * still exist.
 */
object PageStack {
    fun <P : Enum<P>> save(pages: List<P>): ArrayList<String> = ArrayList(pages.map { it.name })

    /**
     * The pages that still exist, in the order they were entered, stopping at the first that does not
     * or that [kept] rejects.
     */
    fun <P : Any> restore(
        names: List<String>,
        page: (String) -> P?,
        kept: (P) -> Boolean = { true },
    ): List<P> {
        val pages = mutableListOf<P>()
        // A missing or rejected name ends the restore, so later pages are never restored above a
        // gap. Saved A, B, C with B gone gives just A.
        for (name in names) pages += page(name)?.takeIf(kept) ?: break
        return pages
    }
}
