package glass.relay.bridge.day

import java.time.ZoneId
import org.json.JSONObject

/**
 * One entry of the box's `GET /v1/media?limit=500`, folded into the phone roll.
 */
data class BoxMediaEntry(
    val id: String,
    val kind: String,
    val source: String?,
    val startedAt: Long,
    val durationS: Double?,
    val hasAudio: Boolean,
) {
    /** The source filename, else the box's own id. */
    val name: String get() = source ?: id
    val isPhoto: Boolean get() = kind == "photo"
    val isVideo: Boolean get() = kind == "video"

    companion object {
        /**
         * Only the first 500 entries are fetched; the rest never reach the roll.
         */
        const val LIST = "/v1/media?limit=500"

        fun bytesPath(id: String): String = "/v1/media/$id/bytes"

        /** Null on a body that is not the media list. */
        fun decode(payload: JSONObject?): List<BoxMediaEntry>? = try {
            // A null payload, or any entry missing a required field, fails the whole list to null
            // rather than skipping that entry.
            val o = payload ?: throw Unreadable("payload")
            o.list("media") { item ->
                BoxMediaEntry(
                    id = item.need("id"),
                    kind = item.need("kind"),
                    source = item.text("source"),
                    startedAt = item.instant("started_at"),
                    durationS = item.number("duration_s"),
                    hasAudio = item.flag("has_audio") ?: false,
                )
            }
        } catch (e: Exception) {
            null
        }

        /**
         * The photo and video rows with audio that the phone does NOT already show,
         * matched by name or by glasses name.
         */
        fun rollItems(
            entries: List<BoxMediaEntry>,
            onPhone: Set<String>,
            zone: ZoneId = ZoneId.systemDefault(),
        ): List<PhotoRoll.Item> {
            // Names on the phone are reduced to their glasses name once, so a copy stored under a
            // different filename still counts as shown.
            val glasses = onPhone.mapTo(HashSet()) { PhotoRoll.glassesName(it) }
            return entries
                .filter { entry ->
                    val pinnable = (entry.isPhoto || entry.isVideo) && entry.hasAudio
                    // An entry is dropped on either an exact name match or a glasses-name match.
                    // Photos and videos without audio are never pinned, nor are any other kinds.
                    pinnable && entry.name !in onPhone && PhotoRoll.glassesName(entry.name) !in glasses
                }
                .map { entry ->
                    PhotoRoll.Item(
                        id = "box:" + entry.id,
                        name = entry.name,
                        isVideo = entry.isVideo,
                        taken = DayPhoto.takenAt(entry.name, zone),
                        onPhone = false,
                        seconds = entry.durationS,
                    )
                }
        }
    }
}
