package glass.relay.bridge.day

/**
 * The saved-to-gallery ledger as pure set math: the names already saved, kept as a plain text
 * file with one name per line.
 */
object GallerySaved {
    /** The ledger's file name. */
    const val FILE = ".saved-to-gallery"

    /** Parse the ledger text; null is nothing saved yet. Blank and dot-prefixed lines are skipped. */
    fun read(text: String?): Set<String> =
        text?.lineSequence()?.map(String::trim)?.filterTo(LinkedHashSet()) { it.isNotEmpty() && !it.startsWith(".") }
            ?: emptySet()

    /** The ledger's file body for a set, sorted. */
    fun write(saved: Set<String>): String = saved.sorted().joinToString("\n")

    /** Add to [saved] those of [names] that the [album] holds. */
    fun mark(
        saved: Set<String>,
        names: Collection<String>,
        album: Collection<String>,
    ): Set<String> {
        // Hashing the album keeps each name check constant time rather than a scan of the album.
        val present = album.toHashSet()
        // Names already saved, or listed twice, collapse in the set.
        return saved + names.filterTo(mutableListOf()) { it in present }
    }

    /** The album names not yet in [saved]. */
    fun unsaved(album: List<String>, saved: Set<String>): List<String> =
        album.filterNot(saved::contains)

    /** The [brought] names not yet in [saved], deduplicated. */
    fun fresh(brought: Collection<String>, saved: Set<String>): List<String> =
        brought.distinct().filterNot(saved::contains)

    /** The [saved] names that the [album] still holds. */
    fun keep(
        saved: Set<String>,
        album: Collection<String>,
    ): Set<String> {
        val present = album.toHashSet()
        // When every saved name is still present, the given set is returned as it is. Otherwise a
        // new, filtered set is built.
        if (present.containsAll(saved)) return saved // nothing vanished
        return saved.filterTo(mutableSetOf()) { it in present }
    }
}
