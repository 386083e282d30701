package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import java.net.URI
import java.util.Locale
import org.json.JSONObject

/** A catalog row. Its outside link is [kind]-gated. */
data class GrowthItem(
    val id: String,
    val kind: Kind,
    val title: String,
    val source: String?,
    val channel: String?,
    val durationMs: Long?,
    /** Resume point; `0` = start fresh. */
    val positionMs: Long,
    val reason: String?,
    val status: Status,
    val goalID: String?,
    val trackID: String?,
    val pageURL: String?,
) {
    /**
     * decode passes Unknown as the fallback for a kind string outside these wire values.
     */
    enum class Kind(val wire: String) {
        Podcast("podcast"), Video("video"), Librivox("librivox"),
        Unknown("unknown"),
    }

    enum class Status(val wire: String) {
        Queued("queued"), Playing("playing"), Unknown("unknown"),
    }

    /** The row's own video url — only [Kind.Video] has one. */
    val link: String?
        get() = when (kind) {
            // pageURL is decoded for every kind, but only a video exposes it as a link, which also
            // drives opensLink.
            Kind.Video -> pageURL
            else -> null
        }

    val opensLink: Boolean get() = link != null

    val playing: Boolean get() = status == Status.Playing

    /**
     * Cross-block nav for an inline channel/author label.
     * `null` when the kind has no channel/author link (only [Kind.Unknown]).
     */
    val block: GrowthBlock?
        get() = when (kind) {
            Kind.Podcast, Kind.Video -> GrowthBlock.Channel
            Kind.Librivox -> GrowthBlock.Author
            Kind.Unknown -> null
        }

    /** The row's time readout: the remaining part when playback has started
     *  inside the duration ([Time.left] set), else the full duration. */
    fun time(): Time? {
        val d = durationMs
        // Strict bounds: a position of 0, or at or after the end, shows the full duration instead.
        // E.g. 60000 ms with 15000 ms played gives 45000 ms left.
        if (d != null && positionMs > 0 && positionMs < d) {
            return Time(GrowthLength.of(d - positionMs, true), left = true)
        }
        if (d != null) return Time(GrowthLength.of(d), left = false)
        return null
    }

    /** A [GrowthItem]'s time magnitude + whether it reads "left". */
    data class Time(val length: GrowthLength, val left: Boolean)

    companion object {
        /** Strict decode — absent `duration_ms` gates the resume branch off;
         *  absent `position_ms` is `0` (fresh play). */
        fun decode(o: JSONObject): GrowthItem {
            // A missing key defaults to 0.0, which the > 0.0 check below turns into a null
            // duration; fractional values truncate toward zero.
            val durationValue = growthDouble(o, "duration_ms") ?: 0.0
            val positionValue = growthDouble(o, "position_ms") ?: 0.0
            return GrowthItem(
                id = growthID(o, "id"),
                kind = growthWord(o, "kind", Kind.entries, Kind.Unknown) { it.wire },
                title = present(o, "title") as? String ?: throw Unreadable("title"),
                source = loopText(o, "source"),
                channel = loopText(o, "channel"),
                durationMs = if (durationValue.isFinite() && durationValue > 0.0) durationValue.toLong() else null,
                positionMs = if (positionValue.isFinite() && positionValue > 0.0) positionValue.toLong() else 0L,
                reason = loopText(o, "reason"),
                status = growthWord(o, "status", Status.entries, Status.Unknown) { it.wire },
                goalID = loopText(o, "goal_id"),
                trackID = loopText(o, "track_id"),
                pageURL = page(loopText(o, "page_url")),
            )
        }

        /**
         * `page_url` parse-validation. Keeps an `https` URL with a host;
         * anything else — unparseable, another scheme, or a host-less/empty
         * host like `https://` or `https:///path` — is dropped (`null`).
         */
        internal fun page(raw: String?): String? {
            val url = raw ?: return null
            val uri = try {
                URI(url)
            } catch (_: Exception) {
                return null
            }
            if (uri.scheme?.lowercase(Locale.ROOT) != "https") return null
            if (uri.host.isNullOrEmpty()) return null
            // The raw string is returned as given, not the parsed URI's form.
            return url
        }
    }
}
