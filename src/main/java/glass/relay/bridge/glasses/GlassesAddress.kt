package glass.relay.bridge.glasses

import glass.relay.bridge.voice.PhoneRoute

/**
 * Decides which addresses reach the glasses the phone is paired to, and which
 * address to try next when a connect attempt fails. No Android API, no clock,
 * no state: the caller reads the bonded devices and hands them in.
 */
object GlassesAddress {

    /** How long one connect attempt may run. */
    const val ATTEMPT_MS = 35_000L

    /** The sentinel for a scan; [ways] only ever appends it last. */
    const val SCAN = "scan"

    /** A colon-separated, upper-case MAC address. */
    private val MAC = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")

    data class Bonded(val name: String, val address: String, val alias: String? = null)

    /**
     * The concrete addresses for the glasses named [paired]: the remembered
     * address first, then every bonded device whose name matches, an exact
     * name match ahead of a loose one. Invalid and placeholder addresses are
     * dropped, and an address seen twice keeps its first place.
     */
    fun candidates(
        paired: String?,
        remembered: String?,
        bonded: List<Bonded>,
    ): List<String> {
        val name = paired?.trim().orEmpty()
        if (name.isEmpty()) return emptyList()
        // A LinkedHashSet keeps insertion order and drops repeats, so the remembered address stays
        // first even when a bonded device carries it too.
        val out = LinkedHashSet<String>()
        normal(remembered)?.let { out += it }
        // sortedBy is stable, so bonded devices keep their given order within the exact-match
        // group and within the loose-match group.
        bonded.filter { PhoneRoute.isGlasses(it.name, name) }
            .sortedBy { if (it.name.trim().equals(name, ignoreCase = true)) 0 else 1 }
            .mapNotNull { normal(it.address) }
            .forEach { out += it }
        return out.toList()
    }

    /**
     * The addresses worth a connect attempt, in the order to try them. Empty
     * while no glasses are named. [SCAN] is appended last unless a valid
     * address is remembered.
     */
    fun ways(paired: String?, remembered: String?, bonded: List<Bonded>): List<String> {
        val name = paired?.trim().orEmpty()
        if (name.isEmpty()) return emptyList()
        val rungs = candidates(name, remembered, bonded)
        // A remembered address needs no scan.
        return if (normal(remembered) != null) rungs else rungs + SCAN
    }

    /**
     * The address to try after [failed]: the one following it, wrapping
     * around, or the first when [failed] is not among [ways].
     */
    fun next(ways: List<String>, failed: String?): String? {
        if (ways.isEmpty()) return null
        // ways holds no nulls, so a null failed gives -1 and starts over at the first entry.
        val i = ways.indexOf(failed)
        // Wraps around: with [A, B, scan], a failed scan leads back to A. A single entry always
        // returns itself.
        return if (i < 0) ways.first() else ways[(i + 1) % ways.size]
    }

    /**
     * Whether [next] is the same non-empty address as [previous], ignoring
     * case and surrounding whitespace.
     */
    fun keeps(previous: String?, next: String?): Boolean {
        val old = previous?.trim().orEmpty()
        val new = next?.trim().orEmpty()
        // Two blank or null addresses never count as the same.
        return old.isNotEmpty() && old.equals(new, ignoreCase = true)
    }

    /**
     * The trimmed, upper-cased address, or null when it is not a MAC address
     * or is one of the placeholders 00:00:00:00:00:00 and 02:00:00:00:00:00.
     */
    fun normal(address: String?): String? {
        // Upper-casing before the regex lets lower-case input pass; dashes or missing colons still
        // fail.
        val a = address?.trim()?.uppercase() ?: return null
        if (!MAC.matches(a)) return null
        if (a == "00:00:00:00:00:00" || a == "02:00:00:00:00:00") return null
        return a
    }

    /** An address shortened for logs to its last five characters. */
    fun masked(address: String): String = "…" + address.takeLast(5)
}
