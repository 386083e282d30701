package glass.relay.bridge.location

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong

import org.json.JSONObject

/**
 * The outcome of one [LocationRequest]: a fix, or a refusal with its reason.
 */
sealed class LocationOutcome {
    /**
     * Its payload floors age to whole seconds: 3.9 sends age_s 3, and a negative age sends 0.
     */
    data class Located(val fix: LocationFix) : LocationOutcome()

    /** Not located, and why, in words good enough to speak back. */
    data class Refused(val refusal: LocationRefusal) : LocationOutcome()

    /**
     * The `location.result` payload. On a fix: coordinates, age in whole seconds, accuracy
     * in whole metres when known, and the place when it is not blank. On a refusal, `error`
     * carries the reason.
     */
    fun payload(requestID: String): JSONObject = when (this) {
        is Located -> JSONObject()
            .put("request_id", requestID)
            .put("lat", fix.latitude)
            .put("lon", fix.longitude)
            .put("age_s", floor(max(0.0, fix.ageSeconds)).toLong())
            .also {
                // Zero or negative accuracy counts as unknown, so accuracy_m is left out.
                if (fix.accuracyMeters > 0.0) {
                    // Rounded to the nearest metre: 12.6 sends 13.
                    it.put("accuracy_m", fix.accuracyMeters.roundToLong())
                }
                // Only a name that survives the trim is sent; otherwise the key is absent.
                fix.place?.trim()?.takeIf { name -> name.isNotEmpty() }?.let { name ->
                    it.put("place", name)
                }
            }

        is Refused -> JSONObject()
            .put("request_id", requestID)
            .put("error", refusal.spoken)
    }
}
