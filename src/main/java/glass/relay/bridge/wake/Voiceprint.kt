package glass.relay.bridge.wake

import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A stored voiceprint: one embedding plus the model that produced it, a label, when it was
 * enrolled and how many samples went into it.
 */
class Voiceprint private constructor(
    val vector: FloatArray,
    val model: String,
    val label: String,
    val enrolledAtMs: Long,
    val samples: Int
) {
    val dimensions: Int get() = vector.size

    /** One entry in the profile file. */
    fun toJson(): JSONObject = JSONObject()
        .put("vector", JSONArray().apply { vector.forEach { put(it.toDouble()) } })
        .put("model", model)
        .put("label", label)
        .put("enrolledAtMs", enrolledAtMs)
        .put("samples", samples)

    /**
     * Arrays compare by identity by default, so the vector is compared by content.
     */
    override fun equals(other: Any?): Boolean =
        other is Voiceprint && vector.contentEquals(other.vector) &&
            model == other.model && label == other.label &&
            enrolledAtMs == other.enrolledAtMs && samples == other.samples

    /**
     * Uses the content hash of the vector to stay consistent with [equals].
     */
    override fun hashCode(): Int =
        listOf(vector.contentHashCode(), model, label, enrolledAtMs, samples).hashCode()

    override fun toString(): String = "Voiceprint($label, $model, ${vector.size} dims)"

    companion object {
        /** A print from one already-computed utterance embedding. Refuses what it cannot trust. */
        fun of(
            embedding: FloatArray,
            model: String,
            label: String,
            atMs: Long,
            samples: Int = 1
        ): Voiceprint? {
            val unit = normalized(embedding) ?: return null
            if (model.isEmpty()) return null
            // The sample count is floored at 1, so a print never claims zero utterances.
            return Voiceprint(unit, model, label, atMs, maxOf(1, samples))
        }

        /**
         * Unit length, or null for a vector with no usable direction: empty, (near) all-zero,
         * or infinite or NaN on any axis. NaN fails the `<=` test, so it is rejected there too.
         */
        fun normalized(v: FloatArray): FloatArray? {
            if (v.isEmpty()) return null
            var sumSquares = 0.0
            for (f in v) {
                if (!(abs(f) <= Float.MAX_VALUE)) return null
                // Squares are summed in double; a float near Float.MAX_VALUE squared would
                // overflow a float.
                sumSquares += f.toDouble() * f
            }
            val magnitude = sqrt(sumSquares)
            // For example, [3, 4] has magnitude 5 and becomes [0.6, 0.8].
            if (magnitude <= 1e-9) return null
            return FloatArray(v.size) { (v[it] / magnitude).toFloat() }
        }

        /**
         * The mean direction of several utterances of one voice. Null when there is nothing to
         * average or the normalized embeddings differ in length.
         */
        fun centroid(embeddings: List<FloatArray>): FloatArray? {
            // Entries with no usable direction are skipped instead of failing the whole centroid.
            val units = embeddings.mapNotNull { normalized(it) }
            val first = units.firstOrNull() ?: return null
            if (units.any { it.size != first.size }) return null
            val sum = DoubleArray(first.size)
            units.forEach { u -> u.forEachIndexed { i, f -> sum[i] += f.toDouble() } }
            // The mean of unit vectors is shorter than 1, so it is renormalized: [1,0] and [0,1]
            // average to [0.5,0.5], length about 0.707. Opposite vectors cancel to zero, which
            // gives null.
            return normalized(FloatArray(first.size) { (sum[it] / units.size).toFloat() })
        }

        /** Null when a field is missing or malformed. */
        fun fromJson(o: JSONObject): Voiceprint? {
            return try {
                val values = o.getJSONArray("vector")
                val vector = FloatArray(values.length()) { values.getDouble(it).toFloat() }
                // Stored values are used as read, without the normalization or checks that [of]
                // applies.
                Voiceprint(
                    vector,
                    o.getString("model"),
                    o.getString("label"),
                    o.getLong("enrolledAtMs"),
                    o.getInt("samples")
                )
            } catch (e: JSONException) {
                null
            }
        }
    }
}
