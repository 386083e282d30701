package glass.relay.bridge.wake

/**
 * The (16, 96) embedding tensor the detector's model consumes: the sixteen most recent
 * 96-d embeddings, oldest row first, zero-filled until they arrive.
 */
class WakeEmbeddingRing {
    /**
     * 16 rows × 96 values = 1536.
     */
    private val values = FloatArray(1536)
    private var filled = 0

    /**
     * Append one embedding, dropping the oldest; false when [embedding] is not 96-d.
     */
    fun push(embedding: FloatArray): Boolean {
        if (embedding.size != 96) return false
        // Shift every row up by one, then write the newest row last.
        System.arraycopy(values, 96, values, 0, values.size - 96)
        System.arraycopy(embedding, 0, values, values.size - 96, 96)
        // Capped at 16; a rejected push returns before this line and never counts.
        filled = minOf(16, filled + 1)
        return true
    }

    /**
     * True once sixteen embeddings have arrived since the last [clear].
     */
    val isPrimed: Boolean get() = filled >= 16

    /** A copy of the tensor as it stands, oldest row first - safe to keep past the next push. */
    val tensor: FloatArray get() = values.copyOf()

    fun clear() {
        values.fill(0f)
        filled = 0
    }
}
