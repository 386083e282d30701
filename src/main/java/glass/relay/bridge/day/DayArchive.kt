package glass.relay.bridge.day

import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * The route that lets a query reach back through the whole archive, and the reading of what it
 * gives back.
 */
object DayArchive {

    /** Enough content to ask the archive about: at least two letters or digits. */
    fun asks(query: String): Boolean = query.filter { it.isLetterOrDigit() }.length >= 2

    /** The longest a query may run before it is cut. */
    private const val LONGEST_QUESTION = 200

    /** Where to send the question, or null when there is too little to ask. */
    fun path(query: String, limit: Int = 60): String? {
        // Trimming here keeps leading and trailing spaces out of the sent query.
        val q = query.trim()
        if (!asks(q)) return null
        // URLEncoder writes spaces as '+'; the path carries them as %20.
        val word = "+"
        val fixed = "%20"
        // The 200-character cut counts characters before encoding, so the encoded text can run
        // longer. A '+' typed in the query is already encoded as %2B, so only spaces are affected:
        // "a b" becomes "a%20b".
        val text = URLEncoder.encode(q.take(LONGEST_QUESTION), "UTF-8").replace(word, fixed)
        // A limit of 0 or below is sent as 1.
        return "/v1/day/search?q=$text&limit=${maxOf(1, limit)}"
    }

    /** One thing read back from another day — enough to open the day it is from. */
    data class Hit(
        val date: String,
        val at: Long,
        val kindName: String,
        val hitID: String = "",
        val moment: String = "",
        val title: String = "",
        val text: String = "",
    ) {
        enum class Kind(val wire: String) {
            MOMENT("moment"),
            NOTE("note"),
            SAID("said"),
            PLAN("plan"),
        }

        /**
         * Null for any kind name not listed here; groups drops such hits.
         */
        val kind: Kind? get() = Kind.entries.firstOrNull { it.wire == kindName }

        /**
         * For example, a note with hitID "7", date "d" and at 120 gives "note-7-d-120".
         */
        val id: String get() = "$kindName-$hitID-$date-$at"

        /** The title, or the text when there is no title. */
        val headline: String get() = title.ifEmpty { text }

        /** The text beneath the headline, or null when the title or the text is empty. */
        val detail: String? get() = if (title.isEmpty() || text.isEmpty()) null else text

        val momentOrNull: String? get() = moment.ifEmpty { null }
    }

    /** What a search response was read as. */
    sealed class Read {
        /** The hits the archive sent back. */
        data class Hits(val hits: List<Hit>) : Read()

        /** No archive route, or one that did not give an archive answer. */
        data object NoRoute : Read()

        /** The route answered, but the search failed. */
        data object Failed : Read()
    }

    data class Group(val date: String, val hits: List<Hit>)

    /**
     * The state of the question put to the archive.
     */
    sealed class Answer {
        /** Nothing asked yet. */
        data object Idle : Answer()
        data object Asking : Answer()

        /** True once the archive gave hits, false when it was unavailable, null before either. */
        val reachesEveryDay: Boolean? get() = when (this) {
            is Found -> true
            is Unavailable -> false
            else -> null
        }

        data class Found(val hits: List<Hit>) : Answer()
        /** The archive could not give an answer. */
        data object Unavailable : Answer()
    }

    /**
     * Groups the hits by day, newest day first, each day's hits in time order.
     *
     * Hits whose id is already among the results of [besides] are left out.
     */
    fun groups(hits: List<Hit>, besides: DaySearch?): List<Group> {
        // Only moments, notes and plans of the local search are gathered; with no search, nothing
        // is excluded.
        val there = besides?.let { search ->
            buildSet {
                search.moments.forEach { add(it.id) }
                search.notes.forEach { add(it.id) }
                search.plans.forEach { add(it.id) }
            }
        } ?: emptySet()
        // A hit with an empty hitID is never treated as already shown.
        val rows = hits
            .filter { it.kind != null }
            .filter { it.hitID.isEmpty() || it.hitID !in there }
            .groupBy { it.date }
        // Dates are sorted as text, so newest-first holds only while dates sort that way. sortedBy
        // is stable, so hits with equal times keep their order.
        return rows.keys.sortedDescending()
            .map { date -> Group(date, rows.getValue(date).sortedBy { it.at }) }
    }

    /** What is on the day on screen, set off from the ones found elsewhere. */
    fun split(groups: List<Group>, onScreen: String): Pair<Group?, List<Group>> {
        // When the day on screen has no group, this is null and every group counts as elsewhere.
        val here = groups.firstOrNull { it.date == onScreen }
        return here to groups.filter { it.date != onScreen }
    }

    /** Nothing matches when the local search found nothing, no other day did, and the archive is not still being asked. */
    fun nothingMatches(local: DaySearch, answer: Answer, besides: List<Group>): Boolean =
        local.nothingMatches && besides.isEmpty() && answer !is Answer.Asking

    /** Reads a search response by its status, content type and body. */
    fun read(status: Int, contentType: String?, body: ByteArray): Read = when (status) {
        // A missing content type counts as JSON. A body that cannot be decoded also gives NoRoute.
        200 -> {
            // A 200 that is not JSON counts as no route.
            if (contentType?.lowercase()?.let { "json" in it } == false) Read.NoRoute
            else decode(body)?.let { Read.Hits(it) } ?: Read.NoRoute
        }
        404 -> Read.NoRoute
        // A body that is not JSON, or has no "error", reads as "" and so gives NoRoute.
        503 -> {
            val why = runCatching {
                JSONObject(body.toString(Charsets.UTF_8)).optString("error")
            }.getOrDefault("")
            // An "unreachable" error means the route answered; any other 503 counts as no route.
            if (why == "unreachable") Read.Failed else Read.NoRoute
        }
        // Any other status is a failure.
        else -> Read.Failed
    }

    /**
     * Any bad hit makes the whole list null rather than partial.
     */
    private fun decode(body: ByteArray): List<Hit>? = runCatching {
        val json = JSONObject(body.toString(Charsets.UTF_8))
        // A missing "hits" key fails, but an empty list gives Hits with no hits.
        if (json.present("hits") == null) throw Unreadable("hits")
        json.list("hits") { hit ->
            Hit(
                date = hit.need("date"),
                at = hit.instant("at"),
                kindName = hit.need("kind"),
                hitID = hit.text("id") ?: "",
                moment = hit.text("moment") ?: "",
                title = hit.text("title") ?: "",
                text = hit.text("text") ?: "",
            )
        }
    }.getOrNull()
}
