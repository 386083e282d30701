package glass.relay.bridge.meet

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the assistant is working on: plan steps, an optional result, a title, recent activity
 * lines and a job id.
 *
 * Every lane is OPTIONAL, and the decoder skips malformed partial data rather than rejecting the
 * whole payload. A payload whose every lane dropped decodes to `null`.
 */
data class MeetWork(
    val plan: List<Step>,
    val result: Result? = null,
    val title: String? = null,
    val activity: List<MeetActivity> = emptyList(),
    val job: String? = null
) {
    /** One step of the assistant's plan, with its current status. */
    data class Step(val id: String, val title: String, val state: State) {
        enum class State(val wire: String) {
            TODO("todo"), DOING("doing"), DONE("done");
            companion object { fun of(raw: String?) = values().firstOrNull { it.wire == raw?.lowercase() } }
        }
    }

    /** The result the work leaves behind. */
    data class Result(
        val title: String,
        /** One line describing the result. */
        val summary: String? = null,
        val kind: Kind? = null,
        /** An http(s) address for the result; anything else decodes to null. */
        val url: String? = null,
        /** A picture or a few lines of text. */
        val preview: Preview? = null,
        val output: String? = null,
        /** The `done_card` field, folded to one line. */
        val doneCard: String? = null
    ) {
        /** The closed `kind` set. */
        enum class Kind(val wire: String) {
            DOC("doc"), TABLE("table"), PAGE("page"), IMAGE("image");
            companion object { fun of(raw: String?) = values().firstOrNull { it.wire == raw?.lowercase() } }
        }

        /**
         * What the result shows: either a remote picture or a few lines of text output.
         *
         * - [Image]: an https picture address.
         * - [Text]: the first lines of the preview text.
         */
        sealed class Preview {
            data class Image(val url: String) : Preview()
            data class Text(val text: String) : Preview()
        }
    }

    val doneCount: Int get() = plan.count { it.state == Step.State.DONE }

    companion object {
        /** Most activity lines kept; the latest ones win. */
        const val MAX_ACTIVITY = 8
        /** Most plan steps kept. */
        const val MAX_STEPS = 6
        /** Longest text preview a result carries. */
        const val PREVIEW_CHARACTERS = 600
        /** Most cells kept from a table row; wider rows are narrowed. */
        const val PREVIEW_COLUMNS = 3
        /** Most text lines the preview keeps. */
        const val PREVIEW_LINES = 8
        const val PREVIEW_ROWS = 6
        private val NEWLINES = Regex("")

        /** Decodes a work payload; anything that isn't a JSON object, or carries nothing, decodes to null. */
        fun decode(raw: Any?): MeetWork? {
            val obj = raw as? JSONObject ?: return null
            val plan = buildList {
                val arr = obj.optJSONArray("plan") ?: return@buildList
                val seen = LinkedHashSet<String>()
                for (i in 0 until arr.length()) {
                    if (size >= MAX_STEPS) break
                    val item = arr.opt(i) as? JSONObject
                    val text = folded(item?.opt("title") as? String) ?: continue
                    // Step ids: a string or whole-number id, else the position. Later duplicates
                    // get a positional suffix so the ids stay unique.
                    val idValue = item?.opt("")
                    val raw = folded(idValue as? String) ?: (idValue as? Number)?.let { wholeNumber(it) } ?: (i + 1).toString()
                    val id = if (raw in seen) "$raw#${i + 1}" else raw
                    seen.add(id)
                    add(
                        Step(
                            id = id,
                            title = text,
                            state = Step.State.of(item?.opt("state") as? String) ?: Step.State.TODO
                        )
                    )
                }
            }
            val result = decodeResult(obj.opt("result"))
            val title = folded(obj.opt("title") as? String)
            val activity = decodeActivity(obj.opt("activity"))
            val job = folded(obj.opt("job") as? String)
            // Nothing left in any lane: no work at all.
            return if (plan.isEmpty() && result == null && title == null && activity.isEmpty() && job == null) null
                   else MeetWork(plan, result, title, activity, job)
        }

        fun decodeResult(raw: Any?): Result? {
            val obj = raw as? JSONObject ?: return null
            val title = folded(obj.opt("title") as? String) ?: return null
            val kind = Result.Kind.of(obj.opt("kind") as? String)
            return Result(
                title = title,
                summary = folded(obj.opt("summary") as? String),
                kind = kind,
                url = webAddress(obj.opt("url") as? String),
                preview = preview(obj.opt("preview") as? String, kind),
                output = folded(obj.opt("output") as? String),
                doneCard = folded(obj.opt("done_card") as? String)
            )
        }

        /**
         * A picture address becomes an image preview. Any other text keeps its first
         * [PREVIEW_LINES] lines (table rows narrowed when the text starts with one), clipped to
         * [PREVIEW_CHARACTERS] at the last space or line break.
         */
        fun preview(raw: String?, kind: Result.Kind?): Result.Preview? {
            val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            pictureAddress(text, kind)?.let { return Result.Preview.Image(it) }
            if (kind == Result.Kind.IMAGE) return null  // an image result needs a picture address
            val lines = NEWLINES.split(text)
            val starterRow = lines.firstOrNull()?.trim(*charArrayOf())?.startsWith("|") == true
            val kept = lines.take(PREVIEW_LINES).toMutableList()
            while (kept.isNotEmpty() && kept.last().trim(*charArrayOf()).isEmpty()) kept.removeAt(kept.size - 1)
            val rows = if (starterRow) kept.map { narrowed(it) }.toMutableList() else kept
            var body = rows.joinToString("\n")
            if (body.length > PREVIEW_CHARACTERS) {
                body = body.take(PREVIEW_CHARACTERS)
                val lastBreak = body.indexOfLast { it == ' ' || it == '\n' }
                if (lastBreak >= 0) body = body.substring(0, lastBreak)
                body = body.trim() + ""
            }
            return Result.Preview.Text(body)
        }

        /**
         * Keeps the first [PREVIEW_COLUMNS] cells of a markdown table row. Rows that fit, and
         * non-table lines, pass through untouched.
         */
        internal fun narrowed(row: String): String {
            val trimmed = row.trim(*charArrayOf())
            if (!trimmed.startsWith("|")) return row
            val cells = trimmed.split("|").toMutableList()
            val last = cells.lastOrNull()
            if (last != null && last.trim(*charArrayOf()).isEmpty()) cells.removeAt(cells.size - 1)
            val leadingEmpty = cells.firstOrNull()
            if (leadingEmpty != null && leadingEmpty.trim(*charArrayOf()).isEmpty()) cells.removeAt(0)
            if (cells.size <= PREVIEW_COLUMNS) return row
            return "|" + cells.take(PREVIEW_COLUMNS).joinToString("|") + "|"
        }

        /**
         * Merges a newer payload over the kept one: lanes missing from [newer] keep the kept
         * values. When the two belong to different jobs, [newer] replaces [kept] whole.
         */
        fun merged(kept: MeetWork?, newer: MeetWork): MeetWork {
            if (kept != null && !sameJob(kept, newer)) return newer
            return MeetWork(
                plan = newer.plan.ifEmpty { kept?.plan.orEmpty() },
                result = newer.result ?: kept?.result,
                title = newer.title ?: kept?.title,
                activity = newer.activity.ifEmpty { kept?.activity.orEmpty() },
                job = newer.job ?: kept?.job
            )
        }

        // Same job when both carry a `job` id and it matches; otherwise when both carry a title
        // and it matches. Failing both, they count as the same job unless only [a] has a result
        // (with no job id or title) and [b] has a title.
        internal fun sameJob(a: MeetWork, b: MeetWork): Boolean =
            when {
                a.job != null && b.job != null -> a.job == b.job
                a.title != null && b.title != null -> a.title == b.title
                a.result == null || a.job != null || a.title != null || b.title == null -> true
                else -> false
            }

        /** Joins the non-empty split pieces with single spaces; none left → null. */
        private fun folded(raw: String?): String? {
            if (raw == null) return null
            val squashed = raw.split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")
            return squashed.ifEmpty { null }
        }

        private fun wholeNumber(n: Number): String? {
            val value = n.toDouble()
            return if (value == Math.floor(value) && !value.isInfinite()) value.toLong().toString() else null
        }

        private fun webAddress(raw: String?): String? {
            val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val uri = uri(text) ?: return null
            if (uri.scheme?.lowercase() !in setOf("https", "http") || uri.host == null) return null
            return text
        }

        /** An https address with a host; unless the kind is IMAGE, its file extension must be a picture one. */
        private fun pictureAddress(text: String, kind: Result.Kind?): String? {
            if (text.any { it.isWhitespace() }) return null
            val uri = uri(text) ?: return null
            if (uri.scheme?.lowercase() != "https" || uri.host == null) return null
            if (kind == Result.Kind.IMAGE) return text
            val last = (uri.path ?: "").substringAfterLast('/')
            val ext = if (last.contains('.')) last.substringAfterLast('.').lowercase() else ""
            return text.takeIf { ext in setOf("png", "jpg", "jpeg", "gif", "", "heic") }
        }

        private fun uri(raw: String): URI? = try { URI(raw) } catch (_: Exception) { null }

        // -- activity lanes ---------------------------------------------------------------

        fun decodeActivity(raw: Any?): List<MeetActivity> {
            val arr = raw as? JSONArray ?: return emptyList()
            class Entry(val at: String, val number: Double?, val entry: MeetActivity)
            val out = (0 until arr.length()).mapNotNull { i ->
                val item = arr.opt(i) as? JSONObject ?: return@mapNotNull null
                val text = folded(item.opt("text") as? String) ?: return@mapNotNull null
                // At most 12 words per line.
                val words = text.split(" ").take(12).joinToString(" ")
                val kind = if ((item.opt("kind") as? String)?.lowercase() == "tool") MeetActivity.Kind.TOOL else MeetActivity.Kind.THINKING
                // Sort key: a number is kept as such and formatted as text, a non-empty string is
                // used as is, anything else falls back to the position as "#index".
                val atRaw = item.opt("")
                val number = (atRaw as? Number)?.toDouble()
                val at = when (atRaw) {
                    is Number -> String.format(Locale.ROOT, "", atRaw.toDouble())
                    is String -> if (atRaw.isNotEmpty()) atRaw else "#$i"
                    else -> "#$i"
                }
                Entry(at, number, MeetActivity(kind = kind, text = words, at = at))
            }
            // Any positional key keeps the wire order; otherwise sort by number when every entry
            // has one, else by the key text.
            val sorted = when {
                out.any { it.at.startsWith("#") } -> out
                out.any { it.number == null } -> out.sortedBy { it.at }
                else -> out.sortedBy { it.number!! }
            }.map { it.entry }
            return sorted.takeLast(MAX_ACTIVITY)
        }
    }
}
