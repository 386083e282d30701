package glass.relay.bridge.door

import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.SessionRunState
import glass.relay.bridge.meet.WatchProbe
import org.json.JSONObject
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.util.Locale

object BoxWatch {
    const val BROWSER_SOURCE = "browser"
    const val JOB_SCREEN_SOURCE = "screen"

    const val JOB_EVERY_MS = 3_000L
    const val STAGE_EVERY_MS = 1_000L
    const val ROW_EVERY_MS = 5_000L
    /**
     * A strip is fresh when it is less than this behind the reference time: listing at 100_000 and
     * last at 85_000 is 15_000 behind, so fresh.
     */
    const val FRESH_FOR_MS = 20_000L

    data class Listing(val atMs: Long?, val strips: List<Strip>)

    data class Strip(
        val id: String,
        val computer: String = "",
        val lastMs: Long,
        val taken: Int,
        val job: String = "",
        val fresh: Boolean? = null,
        val source: String = "",
    ) {
        /**
         * A strip with no computer counts as a browser strip whatever its source.
         */
        val isBrowser: Boolean get() = computer.isEmpty() || source == BROWSER_SOURCE
        val isPeerBrowser: Boolean get() = computer.isNotEmpty() && source == BROWSER_SOURCE
        val isJobScreen: Boolean get() = computer.isNotEmpty() && source == JOB_SCREEN_SOURCE
    }

    /** Carries the run id on the listing call when there is one. */
    fun listPath(job: String?): String = if (job.isNullOrEmpty()) "/v1/watch"
    else "/v1/watch?job=" + URLEncoder.encode(job, "UTF-8")

    /** The run to carry on the listing call for a chat: only while the session is running. */
    fun job(of: AgentSession): String? =
        if (of.state == SessionRunState.Running && of.id.isNotEmpty()) of.rowID else null

    /**
     * Ids failing the check give null, so no path is built from them.
     */
    fun latestPath(id: String): String? =
        if (isStripId(id)) "/v1/watch/$id/frames/latest" else null

    // Only ASCII letters, digits, '-' and '_' are accepted, so the id is safe in a path.
    fun isStripId(id: String): Boolean = id.isNotEmpty() &&
        id.length <= 96 &&
        id.all { it < '\u0080' && (it.isLetterOrDigit() || it == '-' || it == '_') }

    fun parse(json: JSONObject): Listing = Listing(
        atMs = millis(json.optString("at", "")),
        strips = json.optJSONArray("strips")?.let { array ->
            (0 until array.length()).mapNotNull { at ->
                val spec = array.optJSONObject(at) ?: return@mapNotNull null
                // A spec with no id or no readable last time is dropped rather than failing the
                // whole listing.
                val id = spec.optString("id", "")
                    .ifEmpty { return@mapNotNull null }
                val last = millis(spec.optString("last", ""))
                    ?: return@mapNotNull null
                Strip(
                    id = id,
                    computer = spec.optString("computer", ""),
                    lastMs = last,
                    taken = spec.optInt("taken", 0),
                    job = spec.optString("job", ""),
                    fresh = if (spec.has("fresh") && !spec.isNull("fresh"))
                        spec.optBoolean("fresh") else null,
                    source = spec.optString("source", ""),
                )
            }
        }.orEmpty(),
    )

    /**
     * Empty or unparseable timestamps give null instead of throwing.
     */
    fun millis(raw: String): Long? = try {
        if (raw.isEmpty()) null
        else OffsetDateTime.parse(raw).toInstant().toEpochMilli()
    } catch (e: Exception) {
        null
    }

    /** The newest fresh browser strip; a job-less strip without a box verdict counts as fresh if recent by [nowMs]. */
    fun live(list: Listing, nowMs: Long): Strip? =
        list.strips
            .filter { it.isBrowser && it.taken > 0 }
            .filter {
                // Peer browser strips are live only on the box's explicit fresh flag; other strips
                // take the box verdict, and only a job-less strip falls back to the local clock.
                if (it.isPeerBrowser) it.fresh ?: false
                else boxSaysFresh(it, list.atMs)
                    ?: (it.job.isEmpty() && nowMs - it.lastMs < FRESH_FOR_MS)
            }
            .maxByOrNull { it.lastMs }

    /** The newest fresh browser or screen strip for a running job. */
    fun live(list: Listing, job: String): Strip? {
        if (job.isEmpty()) return null
        return list.strips
            .filter { it.job == job && (it.isBrowser || it.isJobScreen) && it.taken > 0 }
            .filter {
                // For a job, this box's own browser strips need a box verdict, while peer browsers
                // and job screens need an explicit fresh flag.
                if (!it.isPeerBrowser && !it.isJobScreen) boxSaysFresh(it, list.atMs) ?: false
                else it.fresh ?: false
            }
            .maxByOrNull { it.lastMs }
    }

    /** What the stage shows: the job's own strip first, else the newest fresh strip for the computer. */
    fun stage(list: Listing, job: String?, computer: String?): Strip? {
        if (!job.isNullOrEmpty()) {
            live(list, job)?.let { return it }
        }
        val want = computer?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return list.strips
            .filter { it.taken > 0 }
            .filter {
                // Without a computer, only strips with no computer that the box judges fresh
                // qualify; with one, only peer browsers matching it case-insensitively and flagged
                // fresh.
                if (want.isEmpty()) {
                    it.computer.isEmpty() && boxSaysFresh(it, list.atMs) == true
                } else {
                    it.isPeerBrowser && it.computer.lowercase(Locale.ROOT) == want && it.fresh == true
                }
            }
            .maxByOrNull { it.lastMs }
    }

    fun isUnfilmed(status: Int, body: ByteArray): Boolean =
        WatchProbe(status, WatchProbe.clip(body)).boxHasFilmedNothing

    /** The box's own freshness flag, else recency against the listing time; null when neither is known. */
    internal fun boxSaysFresh(strip: Strip, atMs: Long?): Boolean? =
        strip.fresh ?: atMs?.let { at -> at - strip.lastMs < FRESH_FOR_MS }
}
