package glass.relay.bridge.conversation

import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable keyed store of [LiveBlockState]s with a recency order, capped at [KEPT] entries.
 * Decoding skips non-object entries, appends stored keys missing from the order before the ordered ones, and drops
 * order entries naming absent keys.
 */
class LiveMemory private constructor(
        private val states: Map<String, LiveBlockState>,
        /** insertion order is recency, oldest first. */
        private val order: List<String>
) {
    constructor() : this(emptyMap(), emptyList())

    /** the stored state for [key], or an empty state when none is stored. */
    operator fun get(key: String): LiveBlockState = states[key] ?: LiveBlockState()

    /**
     * a copy with [state] stored under [key], which becomes the most recent; the least recent entries are forgotten
     * past the cap.
     */
    fun with(key: String, state: LiveBlockState): LiveMemory {
        // Both collections are copied, so this memory never changes.
        val nextStates = LinkedHashMap(states).apply { this[key] = state }
        // Removing before adding moves a key that is already stored to the newest end.
        val nextOrder = ArrayList(order).apply { remove(key); add(key) }
        // Oldest first: position 0 is always the least recently stored key.
        while (nextOrder.size > KEPT) {
            nextStates.remove(nextOrder.removeAt(0))
        }
        return LiveMemory(nextStates, nextOrder)
    }

    /**
     * This always equals the order's size, because with keeps both in step.
     */
    val count: Int
        get() = states.size

    /** the whole memory as one JSON document: the recency order beside the states. */
    fun encoded(): String {
        val root = JSONObject()
        root.put("order", JSONArray(order))
        val storedStates = JSONObject()
        for ((key, state) in states) {
            storedStates.put(key, state.json())
        }
        root.put("states", storedStates)
        return root.toString()
    }

    /**
     * The order is part of equality, so the same states in a different recency are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is LiveMemory) return false
        return states == other.states && order == other.order
    }

    override fun hashCode(): Int = 31 * states.hashCode() + order.hashCode()

    companion object {
        /** the most entries kept. */
        const val KEPT = 200

        // For example, key("a", 3, 1) gives "a@3#1". A new rev yields a new key, so older states
        // stay until evicted.
        fun key(card: String, rev: Long, block: Int): String = "$card@$rev#$block"

        fun decode(text: String?): LiveMemory {
            // A null or empty text gives an empty memory.
            if (text.isNullOrEmpty()) return LiveMemory()
            return try {
                val root = JSONObject(text)
                val decodedStates = LinkedHashMap<String, LiveBlockState>()
                val decoded = root.optJSONObject("states") ?: JSONObject()
                for (key in decoded.keys()) {
                    val entry = decoded.optJSONObject(key) ?: continue
                    decodedStates[key] = LiveBlockState.of(entry)
                }
                val savedOrder = root.optJSONArray("order")
                val savedKeys =
                        savedOrder?.let { order -> (0 until order.length()).map { order.optString(it) } } ?: emptyList()
                // Duplicate order entries keep their first position.
                val kept = savedKeys.filter { it in decodedStates }.distinct()
                // Stored keys missing from the order go first, so they are the first to be
                // evicted.
                val appended = decodedStates.keys.filter { it !in kept }
                // Replay the most recent last so insertion order, the recency the cap reads, comes out as the saved order.
                var memory = LiveMemory()
                // When there are more than KEPT entries, the replay itself evicts the oldest.
                for (key in appended + kept) {
                    memory = memory.with(key, decodedStates.getValue(key))
                }
                memory
            } catch (_: Exception) {
                LiveMemory()
            }
        }
    }
}
