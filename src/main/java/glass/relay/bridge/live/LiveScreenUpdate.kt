package glass.relay.bridge.live

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONArray
import org.json.JSONObject

/**
 * One decoded `activity` wire payload: a job's transition to a new [ActivityUpdate.State],
 * carrying the `updated_at` timestamp, plus the optional [screen] place.
 */
data class LiveScreenUpdate(
    val job: String,
    val state: ActivityUpdate.State,
    val updatedAt: Long,
    val screen: LiveScreenPlace? = null,
) {
    companion object {
        /** Decodes an `activity` envelope; null for anything else (other type, absent or
         *  invalid payload or field). */
        fun decode(envelope: RelayEnvelope): LiveScreenUpdate? {
            if (envelope.type != "activity") return null
            return decode(envelope.payloadObject())
        }

        /**
         * Decodes an `activity.snapshot` envelope: the jobs in payload order, plus the
         * `truncated` flag. Entries that don't decode individually are skipped, never
         * aborting their siblings. A missing `jobs` list yields no jobs; an envelope of
         * another type is reported as an empty, truncated result.
         */
        fun decodeSnapshot(envelope: RelayEnvelope): Pair<List<LiveScreenUpdate>, Boolean> {
            // The true flag marks this empty list as incomplete rather than as a full, empty
            // snapshot.
            if (envelope.type != "activity.snapshot") return emptyList<LiveScreenUpdate>() to true
            val payload = envelope.payloadObject()
            val entries = payload?.opt("jobs") as? JSONArray
            // Non-object entries cast to null and mapNotNull drops them, as it does entries that
            // fail to decode.
            val jobs = entries?.let { array ->
                (0 until array.length()).mapNotNull { decode(array.opt(it) as? JSONObject) }
            }.orEmpty()
            // An absent payload or flag counts as not truncated.
            return jobs to (payload?.optBoolean("truncated", false) ?: false)
        }

        /** Decodes one job object; null when a field is missing or invalid. */
        fun decode(payload: JSONObject?): LiveScreenUpdate? {
            if (payload == null) return null
            // Trimming first means a whitespace-only job is rejected. A kept job is stored
            // trimmed.
            val job = (payload.opt("job") as? String)?.trim().orEmpty()
            if (job.isEmpty()) return null
            val state = (payload.opt("state") as? String)?.let(ActivityUpdate.State::of) ?: return null
            // Accepts a JSON number or a numeric string. For example, 1.9 truncates to 1, but
            // "1.9" fails toLongOrNull and rejects the update.
            val updatedAt = when (val value = payload.opt("updated_at")) {
                is Number -> value.toLong()
                is String -> value.toLongOrNull()
                else -> null
            } ?: return null
            // Zero and negative timestamps are rejected.
            if (updatedAt <= 0) return null
            // An invalid screen object drops only the screen, never the update.
            val screen = (payload.opt("screen") as? JSONObject)?.let(LiveScreenPlace::decode)
            return LiveScreenUpdate(job = job, state = state, updatedAt = updatedAt, screen = screen)
        }
    }
}
