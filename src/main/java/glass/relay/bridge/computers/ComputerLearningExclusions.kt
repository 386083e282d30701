/*
 * Holds one computer's excluded bundle identifiers and hosts as two plain string lists, and
 * returns new copies whenever an exclusion is added or removed. Comparisons ignore letter case.
 * `entries` rebuilds typed exclusions for display, `contains` keeps `adding` from storing case
 * variants, and `json` and `decode` carry the lists to and from a JSON object with "bundles" and
 * "hosts" arrays.
 */
package glass.relay.bridge.computers

import org.json.JSONArray
import org.json.JSONObject

/**
 * A computer's own list of applications (by bundle identifier) and sites (by host) to leave out of
 * learning.
 */
data class ComputerLearningExclusions(
    val bundles: List<String>,
    val hosts: List<String>
) {
    /** Everything excluded, applications first, each group sorted by title regardless of case. */
    val entries: List<ComputerLearningExclusion>
        get() = (bundles.map { ComputerLearningExclusion.App(it) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { a -> a.title })) +
                hosts.map { ComputerLearningExclusion.Site(it) }
                    .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { s -> s.title })

    /**
     * Counts the stored strings directly, so it always equals the size of entries.
     */
    val count: Int get() = bundles.size + hosts.size
    operator fun contains(entry: ComputerLearningExclusion): Boolean = when (entry) {
        is ComputerLearningExclusion.App -> bundles.any { it.equals(entry.bundle, ignoreCase = true) }
        is ComputerLearningExclusion.Site -> hosts.any { it.equals(entry.host, ignoreCase = true) }
    }

    /** An entry already present in any letter case leaves the list unchanged. */
    fun adding(entry: ComputerLearningExclusion): ComputerLearningExclusions {
        // Checking first keeps "Com.Foo.App" and "com.foo.app" from both being stored, and the
        // first spelling stays.
        if (entry in this) return this
        return when (entry) {
            is ComputerLearningExclusion.App -> copy(bundles = bundles + entry.bundle)
            is ComputerLearningExclusion.Site -> copy(hosts = hosts + entry.host)
        }
    }

    /**
     * Filters out every case variant, so duplicates already present from decoding all go together.
     */
    fun removing(entry: ComputerLearningExclusion): ComputerLearningExclusions = when (entry) {
        is ComputerLearningExclusion.App ->
            copy(bundles = bundles.filterNot { it.equals(entry.bundle, ignoreCase = true) })
        is ComputerLearningExclusion.Site ->
            copy(hosts = hosts.filterNot { it.equals(entry.host, ignoreCase = true) })
    }

    internal fun json(): JSONObject = JSONObject()
        .put("bundles", JSONArray(bundles))
        .put("hosts", JSONArray(hosts))

    companion object {
        val EMPTY = ComputerLearningExclusions(emptyList(), emptyList())

        // A non-object, a missing key or a non-array value yields empty lists instead of an error.
        fun decode(v: Any?): ComputerLearningExclusions {
            val o = v as? JSONObject
            fun list(key: String): List<String> {
                val a = o?.opt(key) as? JSONArray ?: return emptyList()
                // Non-string and blank items are dropped and the rest trimmed, so ["  a.b ", 3,
                // ""] becomes ["a.b"], with no case deduplication.
                return (0 until a.length()).mapNotNull {
                    (a.opt(it) as? String)?.trim()?.takeIf { s -> s.isNotEmpty() }
                }
            }
            return ComputerLearningExclusions(list("bundles"), list("hosts"))
        }
    }
}
