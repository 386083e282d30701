package glass.relay.bridge.location

import java.util.Locale
import kotlin.math.max

/**
 * One location answer: where the phone was, how far off, how old, and optionally a place
 * name.
 */
data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val ageSeconds: Double,
    val place: String? = null
) {
    /** Compact `lat, lon ±m, age, place` line for logs. */
    val summary: String
        get() {
            // Locale.US keeps a dot decimal separator whatever the device locale.
            val coordinates = String.format(Locale.US, "%.5f, %.5f", latitude, longitude)
            val parts = StringBuilder(coordinates)
            // Zero or negative accuracy counts as unknown and is left out.
            if (accuracyMeters > 0.0) {
                parts.append(String.format(Locale.US, " ±%.0f m", accuracyMeters))
            }
            // A negative age shows as 0 s, e.g. "1.00000, 2.00000 ±12 m, 0 s old".
            parts.append(String.format(Locale.US, ", %.0f s old", max(0.0, ageSeconds)))
            place?.takeIf { it.isNotEmpty() }?.let { parts.append(", ").append(it) }
            return parts.toString()
        }
}
