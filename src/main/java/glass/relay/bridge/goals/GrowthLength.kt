package glass.relay.bridge.goals

import kotlin.math.ceil
import kotlin.math.max

data class GrowthLength(val hours: Int, val minutes: Int) {
    companion object {
        /** Round to minutes (never under 1), then split into hours + minutes. */
        fun of(ms: Long, roundingUp: Boolean = false): GrowthLength {
            val raw = ms / 60_000.0
            // Example: 89,500 ms is about 1.49 minutes, so 1 (rounding up gives 2); 0 ms still
            // gives 1.
            val minutes = max(1, if (roundingUp) ceil(raw).toInt() else Math.round(raw).toInt())
            return GrowthLength(hours = minutes / 60, minutes = minutes % 60)
        }
    }
}
