/*
 * Normalizes the reported toolkits, connectors, coding vendors and sites once at construction, so
 * isConnected can match proposals by set lookups; equality and hashing compare only these
 * normalized sets.
 */
package glass.relay.bridge.meet

/**
 * What this box reports as connected, normalized for matching: toolkits,
 * connectors and coding vendors lowercased, sites as bare hosts.
 */
class MeetAppsFacts(
    toolkits: Collection<String> = emptySet(),
    connectors: Collection<String> = emptySet(),
    coding: Collection<String> = emptySet(),
    sites: Collection<String> = emptySet(),
) {
    /**
     * Entries differing only in case collapse here, so "Gmail" and "gmail" become one.
     */
    val toolkits: Set<String> = toolkits.map { it.lowercase() }.toSet()
    val connectors: Set<String> = connectors.map { it.lowercase() }.toSet()
    val coding: Set<String> = coding.map { it.lowercase() }.toSet()
    val sites: Set<String> = sites.map { MeetProposal.bareHost(it) }.toSet()

    override fun equals(other: Any?): Boolean {
        if (other !is MeetAppsFacts) return false
        return other.toolkits == toolkits && other.connectors == connectors &&
            other.coding == coding && other.sites == sites
    }

    override fun hashCode(): Int =
        listOf(toolkits, connectors, coding, sites).hashCode()

    override fun toString(): String =
        "MeetAppsFacts(toolkits=$toolkits, connectors=$connectors, " +
            "coding=$coding, sites=$sites)"
}
