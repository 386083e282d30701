package glass.relay.bridge.link

import java.net.InetAddress

/** Ordering and explicit per-address timeout planning for direct dials. */
object DialPlan {
    /** Per-address timeout for non-terminal candidates. */
    const val ADDRESS_TIMEOUT_MS = 2_500

    /**
     * Dedupe, then split by family — the preferred family first (when any
     * address has it, else the first address's family), then the other
     * family — and interleave the two pairwise.
     */
    fun order(
        addresses: List<InetAddress>,
        preferred: AddressFamily? = null,
    ): List<InetAddress> {
        val unique = addresses.distinct()
        if (unique.isEmpty()) return unique
        val v6 = unique.filter { AddressFamily.of(it) == AddressFamily.V6 }
        val v4 = unique.filter { AddressFamily.of(it) == AddressFamily.V4 }
        val family = if (preferred != null && unique.any { AddressFamily.of(it) == preferred }) {
            preferred
        } else {
            AddressFamily.of(unique.first())
        }
        val (first, second) = if (family == AddressFamily.V6) v6 to v4 else v4 to v6
        val out = ArrayList<InetAddress>(unique.size)
        repeat(maxOf(first.size, second.size)) { i ->
            first.getOrNull(i)?.let(out::add)
            second.getOrNull(i)?.let(out::add)
        }
        return out
    }

    /**
     * Timeout for candidate [index] of [count] with [remainingMs] left in the
     * global budget: non-terminal candidates get at most [addressMs], the last
     * takes whatever remains. 0 when the budget is already spent.
     */
    fun timeoutMs(
        index: Int,
        count: Int,
        remainingMs: Long,
        addressMs: Int = ADDRESS_TIMEOUT_MS,
    ): Int {
        if (remainingMs <= 0L) return 0
        val bound = if (index < count - 1) minOf(addressMs.toLong(), remainingMs) else remainingMs
        return bound.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
    }
}
