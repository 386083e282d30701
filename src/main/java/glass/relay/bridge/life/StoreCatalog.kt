package glass.relay.bridge.life

data class StoreCatalog(
    val registry: String = "",
    val apps: List<StoreListing> = emptyList(),
    val categories: List<StoreCategory> = emptyList(),
    val canWrite: Boolean = false,
    val unreachable: String = "",
    val echo: StoreQuery = StoreQuery(),
) {
    /** The empty state, checked in order: unreachable, no match, none installed, nothing yet; null when there are apps. */
    val empty: Empty? get() {
        // Any apps mean no empty state, even if unreachable is also set.
        if (apps.isNotEmpty()) return null
        if (unreachable.isNotEmpty()) return Empty.Unreachable
        // A search text outranks the installed-only filter.
        if (echo.text.isNotEmpty()) return Empty.NoMatch
        if (echo.installedOnly) return Empty.NoneInstalled
        return Empty.NothingYet
    }
    enum class Empty { Unreachable, NoMatch, NoneInstalled, NothingYet }
}
