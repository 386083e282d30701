package glass.relay.bridge.day

import org.json.JSONObject

/**
 * Footage - decoders for the footage wire and the small facts a row shows about itself.
 * Every field the wire can leave out has a blank default.
 */
object Footage {
    /** One footage row. */
    data class Item(
        val id: Long,
        val title: String?,
        val kind: String,
        val seconds: Double,
        val width: Int,
        val height: Int,
        val moments: Int,
        val indexed: Boolean,
        val addedAt: Long,
        val file: String,
        val still: String,
    ) {
        /**
         * The kind must match exactly, so any other kind string leaves all three false.
         */
        val isVideo: Boolean get() = kind == "video"
        val isAudio: Boolean get() = kind == "audio"
        val isImage: Boolean get() = kind == "image"

        /** The trimmed title, or `#id` when there is none. */
        val name: String get() = title?.trim()?.takeIf { it.isNotEmpty() } ?: "#$id"
    }

    /** One shot of an item: what was said, and what was seen in it. */
    data class Shot(
        val startMS: Long,
        val endMS: Long,
        val said: String?,
        val seen: String?,
    ) {
        /**
         * Milliseconds as seconds, e.g. 1500 ms gives 1.5.
         */
        val start: Double get() = startMS / 1000.0

        /**
         * Tells which field a shot's line came from.
         */
        enum class Kind { SAID, SEEN }

        /**
         * The shot's one line: the trimmed [said] text if it has any, else the trimmed [seen]
         * text, else null.
         */
        val line: Pair<String, Kind>? get() = said?.trim()?.takeIf { it.isNotEmpty() }?.let { it to Kind.SAID }
            ?: seen?.trim()?.takeIf { it.isNotEmpty() }?.let { it to Kind.SEEN }
    }

    /** One item together with its shots. */
    data class Detail(
        val item: Item,
        val shots: List<Shot>,
    )

    /** Path of the footage list request. */
    const val LIST = "/v1/footage?limit=200"

    /** Path of one item's detail request. */
    fun detailPath(id: Long) = "/v1/footage/$id"

    /**
     * The facts a row shows: its length when it has one, whether it is not searchable yet, and
     * its shot count, which only indexed or image rows report.
     */
    fun summary(item: Item): Summary = Summary(
        timecode = item.seconds.takeIf { it > 0 }?.let(::timecode),
        notSearchable = !item.indexed && !item.isImage,
        shots = if (item.indexed || item.isImage) item.moments else 0,
    )

    /** What a row shows about itself. */
    data class Summary(val timecode: String?, val notSearchable: Boolean, val shots: Int)

    /** Length as m:ss, or h:mm:ss past the hour. */
    fun timecode(seconds: Double): String {
        // Rounds to the nearest whole second before splitting, e.g. 3725.4 gives 3725, which shows
        // as 1:02:05, and 59.6 gives 60, which shows as 1:00.
        val total = Math.round(seconds).toInt()
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val secs = total % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, secs)
        else "%d:%02d".format(minutes, secs)
    }

    /** Decode a `GET /v1/footage` body; null when it cannot be read. */
    fun decodeList(payload: JSONObject?): List<Item>? = try {
        (payload ?: throw Unreadable("payload")).list("footage") { it.item() }
    } catch (e: Exception) {
        // Any failure, in the payload or in any one row, drops the whole list rather than
        // returning part of it.
        null
    }

    /** Decode a `GET /v1/footage/{id}` body: the item and its shots; null when it cannot be read. */
    fun decodeDetail(payload: JSONObject?): Detail? = try {
        // A null payload throws here so that it ends in the same null result as an unreadable one.
        val root = payload ?: throw Unreadable("payload")
        Detail(
            item = root.item(),
            shots = root.list("shots") {
                // A shot missing its times gets 0 for them and is still kept.
                Shot(
                    startMS = it.number("start_ms")?.toLong() ?: 0L,
                    endMS = it.number("end_ms")?.toLong() ?: 0L,
                    said = it.text("said"),
                    seen = it.text("seen"),
                )
            },
        )
    } catch (e: Exception) {
        // One unreadable shot or item field makes the whole detail null.
        null
    }

    private fun JSONObject.item(): Item {
        // The id has no default, so a row without one cannot be decoded.
        val itemID = number("id") ?: throw Unreadable("id")
        return Item(
            id = itemID.toLong(),
            title = text("title"),
            kind = need("kind"),
            seconds = number("seconds")?.toDouble() ?: 0.0,
            width = number("width")?.toInt() ?: 0,
            height = number("height")?.toInt() ?: 0,
            moments = number("moments")?.toInt() ?: 0,
            indexed = flag("indexed") ?: false,
            addedAt = number("added_at")?.toLong() ?: 0L,
            file = need("file"),
            still = need("still"),
        )
    }
}
