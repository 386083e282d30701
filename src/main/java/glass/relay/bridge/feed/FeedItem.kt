/*
 * Models one feed entry decoded from a JSON object and the grouping that puts entries on screen.
 * decode rejects objects without a usable id, kind or title, then fills different fields for each
 * kind. The computed properties turn those fields into what a row shows: state words, its second
 * line, whether it spins, a thumbnail job and its unfold content. The companion functions only
 * read items and build new lists: sections and layout split card rows from timed rows, days groups
 * timed rows into calendar-day buckets, and ordered puts pinned items first and the rest newest
 * first.
 */
package glass.relay.bridge.feed

import glass.relay.bridge.conversation.Card
import glass.relay.bridge.conversation.CardLine
import glass.relay.bridge.conversation.ConversationRows
import glass.relay.bridge.conversation.DayLabel
import glass.relay.bridge.door.BoxWatch
import glass.relay.bridge.jobs.DoneCard
import glass.relay.bridge.jobs.DoneOutcome
import glass.relay.bridge.jobs.jobRowID
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Most optional fields are filled only by the decode branch for one or two kinds, so a null here
 * often just means the kind never carries it.
 */
data class FeedItem(
    val id: String,
    val kind: Kind,
    val status: Status,
    val atMs: Long?,
    val title: String,
    val detail: String? = null,
    val computer: String? = null,
    val model: String? = null,
    val runtime: String? = null,
    val opens: Opens = Opens.Nothing,
    val cardLine: CardLine? = null,
    val done: DoneCard? = null,
    val wake: Wake? = null,
    val reaction: String? = null,
    val startedAtMs: Long? = null,
    val now: String? = null,
    val nowAtMs: Long? = null,
    val web: Web? = null,
    val unreachable: Boolean = false,
    val outputs: List<String> = emptyList(),
) {
    /**
     * wire matches the JSON "kind" string, and of returns null for an unknown one, which makes
     * decode drop the whole item.
     */
    enum class Kind(
        val wire: String,
    ) {
        NeedsYou("needs_you"),
        HandedOff("handed_off"),
        Done("done"),
        WokeUp("woke_up"),
        Idea("idea");

        /**
         * Only NeedsYou counts as pinned here, but layout also pins HandedOff rows separately.
         */
        val isPinned: Boolean get() = this == NeedsYou

        companion object {
            fun of(raw: String?): Kind? = entries.firstOrNull { it.wire == raw }
        }
    }

    sealed class Status {
        data object Working : Status()

        data object Asking : Status()

        data class Woke(
            val outcome: WakeOutcome,
        ) : Status()

        data class Idea(
            val state: IdeaState,
        ) : Status()

        data class Finished(
            val outcome: DoneOutcome,
        ) : Status()

        /**
         * Only a Finished outcome that reports a fault or a Woke that Failed counts as a fault.
         */
        val isFault: Boolean
            get() = (this is Finished && outcome.isFault) || (this is Woke && outcome == WakeOutcome.Failed)
    }

    val card: Card? get() = cardLine?.card

    /**
     * The title is kept from this item when the card's title is empty, and the card line is always
     * replaced.
     */
    fun with(card: CardLine): FeedItem = copy(title = card.title.ifEmpty { title }, cardLine = card)

    /**
     * This compares with data class equality, so only a Woke status whose outcome is Nothing is
     * quiet.
     */
    val isQuiet: Boolean get() = status == Status.Woke(WakeOutcome.Nothing)
    val isCard: Boolean get() = opens is Opens.Card
    /**
     * A handed-off row that is waiting (Asking) or unreachable does not spin.
     */
    val spins: Boolean get() = kind == Kind.HandedOff && status == Status.Working && !unreachable

    /**
     * Faults come first; three muted states also show words, and every other status gives null,
     * meaning no state text.
     */
    val stateWords: Status?
        get() =
            when {
                status.isFault -> status
                status == Status.Woke(WakeOutcome.Nothing) || status == Status.Idea(IdeaState.Dismissed) || status == Status.Finished(DoneOutcome.Partly) -> status
                else -> null
            }

    /**
     * Only Done items open an output, and only the first one in outputs.
     */
    val opensOutput: String? get() = if (kind == Kind.Done) outputs.firstOrNull() else null

    sealed class Line {
        data class Now(
            val text: String,
        ) : Line()

        data object OnTheWeb : Line()

        data class NotAnswering(
            val computer: String?,
        ) : Line()

        data class Said(
            val text: String,
        ) : Line()
    }

    /**
     * For handed-off rows, unreachable beats now, which beats web, so a reachable row with both
     * now and web shows Now. Otherwise the line is detail, falling back to wake.looked, and null
     * when both are missing.
     */
    val line: Line?
        get() =
            when {
                kind == Kind.HandedOff && unreachable -> Line.NotAnswering(words(computer))
                kind == Kind.HandedOff && now != null -> Line.Now(now)
                kind == Kind.HandedOff && web != null -> Line.OnTheWeb
                else -> (detail ?: wake?.looked)?.let(Line::Said)
            }

    val lineLimit: Int get() = if (kind == Kind.HandedOff) 1 else 2
    val cutsLineInMiddle: Boolean get() = kind == Kind.HandedOff

    /**
     * Handed-off rows count from startedAtMs when it is known and fall back to atMs.
     */
    val sinceMs: Long? get() = if (kind == Kind.HandedOff) (startedAtMs ?: atMs) else atMs

    /**
     * The session row id is returned only when the row spins, has a web strip and no web machine,
     * and opens a non-empty Session id.
     */
    val thumbnailJob: String?
        get() {
            val web = web ?: return null
            val id = (opens as? Opens.Session)?.rowID ?: return null
            return if (spins && web.machine == null && web.strip != null && id.isNotEmpty()) id else null
        }

    val unfolds: Unfolds?
        get() {
            // Rows that push a screen or are cards never unfold.
            if (opens.pushes || isCard) return null
            // An idea unfolds with acts only while its state is Open, and any other idea state
            // gives null.
            if (opens is Opens.Idea) return if (status == Status.Idea(IdeaState.Open)) Unfolds(acts = true, looked = null, started = emptyList()) else null
            val wake = wake ?: return null
            // Without a detail, the looked text is already shown as the line.
            val looked = if (detail != null) wake.looked else null
            // With no looked text to add and nothing started, there is nothing to unfold.
            if (looked == null && wake.started.isEmpty()) return null
            return Unfolds(acts = false, looked = looked, started = wake.started)
        }

    sealed class Opens {
        data class Session(
            val rowID: String,
        ) : Opens()

        data class Approval(
            val id: String,
        ) : Opens()

        data class Done(
            val id: String,
        ) : Opens()

        data class Idea(
            val id: String,
        ) : Opens()

        data class Card(
            val id: String,
        ) : Opens()

        data object Nothing : Opens()

        /**
         * Only Session and Done destinations push, and unfolds checks this first.
         */
        val pushes: Boolean get() = this is Session || this is Done
    }

    enum class IdeaState(
        val wire: String,
    ) {
        Open("open"),
        Started("started"),
        Dismissed("dismissed");

        companion object {
            fun of(raw: String?): IdeaState? = entries.firstOrNull { it.wire == raw }
        }
    }

    data class Wake(
        val looked: String?,
        val started: List<String>,
    )

    /**
     * web() sets strip only when BoxWatch.isStripId accepts it, and sets frameAtMs only when strip
     * is set.
     */
    data class Web(
        val machine: String?,
        val strip: String?,
        val frameAtMs: Long?,
    )

    data class Unfolds(
        val acts: Boolean,
        val looked: String?,
        val started: List<String>,
    )

    enum class WakeOutcome(
        val wire: String,
    ) {
        Acted("acted"),
        Nothing("nothing"),
        Failed("failed");

        companion object {
            fun of(raw: String?): WakeOutcome? = entries.firstOrNull { it.wire == raw }
        }
    }

    companion object {
        /**
         * Every field is read with opt and a type cast, so a missing or wrongly typed value
         * becomes null instead of throwing. Null is returned for a null object, a missing or empty
         * id, an unknown kind or a blank title.
         */
        fun decode(o: JSONObject?): FeedItem? {
            if (o == null) return null
            val id = (o.opt("id") as? String)?.takeIf { it.isNotEmpty() } ?: return null
            val kind = Kind.of(o.opt("kind") as? String) ?: return null
            val title = words(o.opt("title") as? String) ?: return null
            // An absent state becomes an empty string; each kind branch reads it its own way.
            val state = (o.opt("state") as? String).orEmpty()
            val at = millis(o.opt("at"))
            val body = words(o.opt("body") as? String)
            val machine = words(o.opt("machine") as? String)
            val model = words(o.opt("model") as? String)
            var runtime = words(o.opt("runtime") as? String)
            val job = words(o.opt("job") as? String)
            // source.id is the fallback target for NeedsYou and Done when their card gives no id.
            var reference = (o.opt("source") as? JSONObject)?.opt("id") as? String ?: ""
            val emoji = (o.opt("reaction") as? JSONObject)?.opt("emoji") as? String
            // reaction may be an object with an emoji or a plain string. An object without emoji
            // yields null, because the string cast of that object fails.
            val reaction = emoji ?: (o.opt("reaction") as? String)

            return when (kind) {
                Kind.NeedsYou -> {
                    val line = (o.opt("card") as? JSONObject)?.let(CardLine::of)
                    // The card line's id is preferred over the source id.
                    val opens: Opens = Opens.Card(line?.id ?: reference)
                    FeedItem(
                        id = id,
                        kind = kind,
                        status = Status.Asking,
                        atMs = at,
                        title = title,
                        detail = body,
                        computer = machine,
                        opens = opens,
                        cardLine = line,
                        reaction = reaction,
                    )
                }

                Kind.HandedOff -> {
                    // Only the exact state "waiting" means Asking, and anything else, including an
                    // empty state, is Working.
                    val status: Status = if (state == "waiting") Status.Asking else Status.Working
                    // Without a job the row opens nothing, so it also gets no thumbnailJob.
                    val opens: Opens = if (job != null) Opens.Session(jobRowID(job, machine)) else Opens.Nothing

                    FeedItem(
                        id = id,
                        kind = kind,
                        status = status,
                        atMs = at,
                        title = title,
                        detail = body,
                        computer = machine,
                        model = model,
                        runtime = runtime,
                        opens = opens,
                        reaction = reaction,
                        startedAtMs = millis(o.opt("started_at")),
                        now = firstLine(o.opt("now") as? String),
                        nowAtMs = millis(o.opt("now_at")),
                        web = (o.opt("web") as? JSONObject)?.let(::web),
                        unreachable = o.optBoolean("unreachable", false),
                    )
                }

                Kind.Done -> {
                    val card = DoneWire.card(o.opt("done") as? JSONObject)
                    val outputsRaw = o.opt("outputs") as? JSONArray
                    val outputs: List<String> =
                        if (outputsRaw != null) {
                            (0 until outputsRaw.length()).mapNotNull { words(outputsRaw.opt(it) as? String) }
                        } else {
                            emptyList()
                        }
                    val outcome = DoneOutcome.of(state)
                    // The body is used first, then the card's delivered text, then its summary.
                    val resolvedBody = body ?: card?.delivered ?: card?.summary
                    // An empty card computer is treated as absent.
                    val computer = machine ?: card?.computer?.takeIf { it.isNotEmpty() }
                    if (runtime == null) runtime = card?.runtime
                    // When a card is present, its id replaces the source reference as the Done
                    // target.
                    reference = card?.id ?: reference

                    FeedItem(
                        id = id,
                        kind = kind,
                        status = Status.Finished(outcome),
                        atMs = at,
                        title = title,
                        detail = resolvedBody,
                        computer = computer,
                        model = model,
                        runtime = runtime,
                        opens = Opens.Done(reference),
                        done = card,
                        reaction = reaction,
                        outputs = outputs,
                    )
                }

                Kind.WokeUp -> {
                    val wake = o.opt("wake") as? JSONObject
                    // wake.outcome is used when it is a string, otherwise state is used. An
                    // unrecognised value never falls back to state, so an unknown outcome such as
                    // "later" becomes Acted.
                    val outcome = WakeOutcome.of((wake?.opt("outcome") as? String) ?: state) ?: WakeOutcome.Acted
                    val startedArr = wake?.opt("started") as? JSONArray
                    val started: List<String> =
                        if (startedArr != null) {
                            (0 until startedArr.length()).mapNotNull { words(startedArr.opt(it) as? String) }
                        } else {
                            emptyList()
                        }
                    // wake.decided is used when the top-level body is blank or missing.
                    val resolvedBody = body ?: words(wake?.opt("decided") as? String)
                    FeedItem(
                        id = id,
                        kind = kind,
                        status = Status.Woke(outcome),
                        atMs = at,
                        title = title,
                        detail = resolvedBody,
                        wake = Wake(looked = words(wake?.opt("looked") as? String), started = started),
                        reaction = reaction,
                    )
                }

                Kind.Idea -> {
                    val ideaObject = o.opt("idea") as? JSONObject
                    // A missing or unknown idea state means Open, so the idea unfolds with acts.
                    val ideaState = IdeaState.of(state) ?: IdeaState.Open
                    val because = words(ideaObject?.opt("because") as? String)
                    FeedItem(
                        id = id,
                        kind = kind,
                        status = Status.Idea(ideaState),
                        atMs = at,
                        title = title,
                        detail = because ?: body,
                        computer = machine,
                        model = model,
                        opens = Opens.Idea(id),
                        reaction = reaction,
                    )
                }
            }
        }

        /**
         * The text is trimmed and blank becomes null, so "  hi " gives "hi" and "   " gives null.
         */
        internal fun words(s: String?): String? {
            val trimmed = s?.trim() ?: return null
            return trimmed.ifEmpty { null }
        }

        /**
         * Only the first line counts, so "\nlater" gives null even though a later line has text.
         */
        internal fun firstLine(s: String?): String? {
            val first = s?.lineSequence()?.firstOrNull()
            return words(first)
        }

        /**
         * Numbers are cut to Long and only positive values are kept, so 1.9 gives 1, and 0 or -5
         * give null.
         */
        private fun millis(v: Any?): Long? {
            val n = (v as? Number)?.toLong()
            return if (n != null && n > 0) n else null
        }

        private fun web(w: JSONObject): Web {
            var strip = words(w.opt("strip") as? String)
            if (strip != null && !BoxWatch.isStripId(strip)) strip = null
            return Web(
                machine = words(w.opt("machine") as? String),
                strip = strip,
                frameAtMs = if (strip != null) millis(w.opt("frame_at")) else null,
            )
        }

        /**
         * The first list holds rows that open a card and the second holds all others, each in
         * input order.
         */
        fun sections(items: List<FeedItem>): Pair<List<FeedItem>, List<FeedItem>> = items.partition { it.isCard }

        fun layout(
            items: List<FeedItem>,
            today: LocalDate,
            zone: ZoneId,
        ): FeedLayout {
            val (cards, timed) = sections(items)
            // Handed-off and pinned rows stay out of the day groups.
            val pinned = timed.filter { it.kind == Kind.HandedOff || it.kind.isPinned }
            val quiet = timed.filter { it.kind != Kind.HandedOff && !it.kind.isPinned }
            return FeedLayout(cards, pinned, days(quiet, today, zone))
        }

        /**
         * Rows are expected in display order, and each run of consecutive rows on the same local
         * day forms one group. A row without a time joins the current group, and if it comes
         * before any timed row it joins a first group with a null label.
         */
        fun days(
            rows: List<FeedItem>,
            today: LocalDate,
            zone: ZoneId,
        ): List<FeedDay> {
            val out = mutableListOf<FeedDay>()
            var dayKey: String? = null
            var label: DayLabel? = null
            var bucket = mutableListOf<FeedItem>()

            // Empty buckets are skipped. The key adds "#" and the group position, so it stays
            // unique when a day appears again after another day.
            fun close() {
                if (bucket.isEmpty()) return
                out.add(FeedDay("${dayKey.orEmpty()}#${out.size}", label, bucket))
                bucket = mutableListOf()
            }
            for (row in rows) {
                val at = row.atMs
                if (at != null && at > 0) {
                    val day = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
                    if (day.toString() != dayKey) {
                        close()
                        dayKey = day.toString()
                        label = ConversationRows.label(day, today)
                    }
                }
                bucket.add(row)
            }
            // Flushes the last open bucket, which no later day change would close.
            close()
            return out
        }

        /**
         * Pinned items keep their input order. The others are sorted newest first, with equal
         * times kept in input order and untimed items placed after all timed ones, also in input
         * order.
         */
        fun ordered(items: List<FeedItem>): List<FeedItem> {
            val pinned = items.filter { it.kind.isPinned }
            val quiet =
                items.withIndex()
                    .filter { !it.value.kind.isPinned }
                    .sortedWith { a, b ->
                        val ta = a.value.atMs
                        val tb = b.value.atMs
                        when {
                            // Comparing tb to ta puts larger timestamps first, for example 200
                            // before 100.
                            ta != null && tb != null -> if (ta != tb) tb.compareTo(ta) else a.index.compareTo(b.index)
                            ta != null -> -1
                            tb != null -> 1
                            else -> a.index.compareTo(b.index)
                        }
                    }
                    .map { it.value }
            return pinned + quiet
        }
    }
}
