package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject
import java.util.Locale
import org.json.JSONArray

/** The teardown row to show, or null while the loop is unavailable or
 * disabled. A running teardown shows its progress; otherwise a ready card,
 * then a failure, then the invitation to start. */
val LoopState.teardownRow: LoopTeardownRow?
    get() {
        if (!available || !enabled) return null
        val run = teardown
        // Running is checked before the card, so progress shows even while a ready card exists.
        if (run != null && run.state == LoopTeardownRun.State.Running) {
            return LoopTeardownRow.Reading(run.daysDone, run.daysTotal)
        }
        val shown = card
        if (shown != null) return LoopTeardownRow.Ready(shown)
        // A failed run shows only when there is no card, because a card outranks the failure.
        if (run?.state == LoopTeardownRun.State.Failed) return LoopTeardownRow.Failed
        return LoopTeardownRow.Start
    }

/** The current card, only while the loop is available and only when
 * [askedFor], trimmed and non-blank, names its id. */
fun LoopState.card(askedFor: String?): LoopCard? {
    val shown = card ?: return null
    if (!available) return null
    // A blank or whitespace-only request never matches, even a card whose id is blank.
    val want = askedFor?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return shown.takeIf { it.id == want }
}

/** One card line, accepted or refused. Null unless the card and the line are
 * both named. A blank edit sends no edit at all. */
fun LoopWire.decideCardLine(
    card: String,
    line: String,
    accepted: Boolean,
    edit: String? = null,
): LoopCommand? {
    val id = card.trim()
    val lineID = line.trim()
    if (id.isEmpty() || lineID.isEmpty()) return null
    val args = mutableMapOf(
        "card" to id,
        "line" to lineID,
        "decision" to if (accepted) "accepted" else "refused",
    )
    val edited = edit?.trim()?.takeIf(String::isNotEmpty)
    if (edited != null) args["edit"] = edited
    return LoopCommand("card.decide", args)
}

/** Starts a teardown run. */
fun LoopWire.runTeardown(): LoopCommand = LoopCommand("teardown.run")

/** The boolean under [key], null when absent; any other type is unreadable. */
fun JSONObject.loopBool(key: String): Boolean? {
    // Absence and a wrong type differ here: absence gives null, and any non-Boolean value throws
    // Unreadable.
    val value = present(key) ?: return null
    if (value !is Boolean) throw Unreadable(key)
    return value
}

/** A loop card: the headline, then each load-bearing line on its own. */
data class LoopCard(
    val id: String,
    /** The card's "kind" word as the Mac wrote it, or null when it sent none. */
    val kind: String?,
    /** The days behind the card, falling back to the body's own. */
    val period: Period,
    /** When it was made, when it was written down. */
    val createdAt: Long?,
    val headline: String?,
    val tooThin: Boolean,
    val body: Body,
    val lines: List<Line>,
    /** The exact words the Mac read aloud, when it wrote some. */
    val spoken: String?,
) {
    /** One load-bearing line on the card. */
    data class Line(
        val id: String,
        val kind: LoopCardLineKind,
        val title: String?,
        val text: String,
        val decision: LoopCardDecision?,
        val edit: String?,
    ) {
        /** The words on screen: the owner's own when they have one, else the Mac's. */
        val shown: String get() = edit ?: text

        /** Worth offering the answers at all: no decision is on the line yet. */
        val offersAnswers: Boolean get() = decision == null

        /** Worth offering a field to swap this line's outcome in: only where the outcome is
         *  a reply ([LoopCardLineKind.takesEdit]) and only before anything is locked
         *  ([offersAnswers]). */
        val offersEdit: Boolean get() = offersAnswers && kind.takesEdit

        /** A trimmed edit ready to pin as the outcome, or null when the owner made
         *  nothing: blank, untouched, or merely the words that were already shown. */
        fun edited(typed: String): String? {
            val trimmed = typed.trim()
            // Retyping the Mac's text or the current edit counts as no change, so nothing new is
            // pinned.
            return if (trimmed.isEmpty() || trimmed == text || trimmed == edit) null else trimmed
        }

        companion object {
            /**
             * A line with no usable kind reads as Unknown rather than failing the card.
             */
            fun decode(json: JSONObject): Line =
                Line(
                    id = json.loopID("id"),
                    kind = json.loopWordOf("kind", LoopCardLineKind::of)
                        ?: LoopCardLineKind.Unknown,
                    title = json.loopText("title"),
                    // Missing text reads as blank.
                    text = json.loopText("text").orEmpty(),
                    decision = json.loopWordOf("decision", LoopCardDecision::of),
                    edit = json.loopText("edit"),
                )
        }
    }

    /** The body's one-page facts. */
    data class Body(
        val period: Period = Period.NONE,
        val headline: String? = null,
        val tooThin: Boolean = false,
        val evidence: String? = null,
        val portfolio: List<Share> = emptyList(),
        val constraint: Constraint? = null,
        val open: List<OpenItem> = emptyList(),
        val leaks: List<Leak> = emptyList(),
        val floors: List<FloorRisk> = emptyList(),
        val experiments: List<Experiment> = emptyList(),
        val product: List<Lesson> = emptyList(),
        /** The named things not seen, trimmed, in order. */
        val notSeen: List<String> = emptyList(),
    ) {
        companion object {
            fun decode(json: JSONObject): Body =
                Body(
                    period = Period.read(json, "period") ?: Period.NONE,
                    headline = json.loopText("headline"),
                    tooThin = json.loopBool("tooThin") ?: false,
                    evidence = json.loopText("evidence"),
                    portfolio = json.loopList("portfolio") {
                        // In every list below, a missing required string becomes blank instead of
                        // failing the card. Only the optional fields stay null.
                        Share(
                            area = it.loopText("area").orEmpty(),
                            goal = it.loopText("goal"),
                            hours = LoopAmount.read(it, "hours"),
                            note = it.loopText("note"),
                            cites = it.loopCites("cites"),
                        )
                    },
                    constraint = when (val raw = json.present("constraint")) {
                        // No constraint stays null, while any non-object value fails the card. A
                        // constraint object without an id takes "constraint", the same id lineID
                        // gives for the word, so servesText can name it.
                        null -> null
                        is JSONObject -> Constraint(
                            id = raw.loopText("id") ?: "constraint",
                            goal = raw.loopText("goal"),
                            constraint = raw.loopText("constraint").orEmpty(),
                            why = raw.loopText("why"),
                            freed = raw.loopText("freed"),
                            cites = raw.loopCites("cites"),
                        )
                        else -> throw Unreadable("constraint")
                    },
                    open = json.loopList("open") {
                        OpenItem(
                            id = it.loopText("id").orEmpty(),
                            what = it.loopText("what").orEmpty(),
                            who = it.loopText("who"),
                            since = it.loopText("since"),
                            waiting = it.loopText("waiting"),
                            next = it.loopText("next"),
                        ).also { _ -> it.loopCites("cites") }
                    },
                    leaks = json.loopList("leaks") {
                        Leak(
                            id = it.loopText("id").orEmpty(),
                            title = it.loopText("title").orEmpty(),
                            pattern = it.loopText("pattern"),
                            now = LoopAmount.read(it, "now"),
                            bestPractice = LoopAmount.read(it, "bestPractice"),
                            floor = LoopAmount.read(it, "floor"),
                            idiotIndex = LoopAmount.read(it, "idiotIndex"),
                            delete = it.loopText("delete"),
                            change = it.loopText("change"),
                            doer = it.loopText("doer"),
                            train = it.loopText("train"),
                            saves = LoopAmount.read(it, "saves"),
                        ).also { _ -> it.loopCites("cites") }
                    },
                    floors = json.loopList("floors") {
                        FloorRisk(
                            id = it.loopText("id").orEmpty(),
                            floor = it.loopText("floor").orEmpty(),
                            status = it.loopText("status"),
                            evidence = it.loopText("evidence"),
                        ).also { _ -> it.loopCites("cites") }
                    },
                    experiments = json.loopList("experiments") {
                        Experiment(
                            id = it.loopText("id").orEmpty(),
                            title = it.loopText("title").orEmpty(),
                            bold = it.loopBool("bold") ?: false,
                            serves = it.loopText("serves"),
                            change = it.loopText("change"),
                            start = it.loopText("start"),
                            judge = it.loopText("judge"),
                            metric = it.loopText("metric"),
                            baseline = LoopAmount.read(it, "baseline"),
                            counterMetric = it.loopText("counterMetric"),
                            stopRule = it.loopText("stopRule"),
                            undo = it.loopText("undo"),
                        ).also { _ -> it.loopCites("cites") }
                    },
                    product = json.loopList("product") {
                        Lesson(
                            id = it.loopText("id").orEmpty(),
                            problem = it.loopText("problem").orEmpty(),
                            evidence = it.loopText("evidence"),
                            effect = it.loopText("effect"),
                        ).also { _ -> it.loopCites("cites") }
                    },
                    notSeen = when (val raw = json.present("notSeen")) {
                        null -> emptyList()
                        is JSONArray -> (0 until raw.length()).mapNotNull { index ->
                            val word = raw.opt(index) as? String ?: throw Unreadable("notSeen")
                            word.trim().takeUnless { it.isEmpty() }
                        }
                        else -> throw Unreadable("notSeen")
                    },
                )
        }
    }

    /** The days behind the card. */
    data class Period(val from: String, val to: String, val days: Int) {
        /** The first and last day joined by a dash, collapsed to one day when they read the same. */
        fun text(locale: Locale = Locale.getDefault()): String? {
            val start = LoopFormat.day(from, locale)
            val end = LoopFormat.day(to, locale)
            // If both days read the same, one day is shown. If only one day is readable, that one
            // is shown. If neither is, the result is null.
            return when {
                start != null && end != null && start != end -> "$start \u2013 $end"
                start == null -> end
                else -> start
            }
        }

        companion object {
            /** The state when a package carried no days. */
            val NONE = Period("", "", 0)

            fun decode(json: JSONObject): Period =
                Period(
                    from = json.loopText("from").orEmpty(),
                    to = json.loopText("to").orEmpty(),
                    days = Math.max(0, json.loopNumber("days") ?: 0),
                )

            /** A sub-object, absent handled apart from present-but-not-one. */
            fun read(json: JSONObject, key: String): Period? =
                when (val raw = json.present(key)) {
                    // An absent period gives null, so the caller can fall back to another. A
                    // present value that is not an object fails instead.
                    null -> null
                    is JSONObject -> decode(raw)
                    else -> throw Unreadable(key)
                }
        }
    }

    /** One line of the portfolio table. */
    data class Share(
        val area: String,
        val goal: String?,
        val hours: LoopAmount?,
        val note: String?,
        val cites: List<String>,
    )

    /** The single thing binding the goals. */
    data class Constraint(
        val id: String,
        val goal: String?,
        val constraint: String,
        val why: String?,
        val freed: String?,
        val cites: List<String>,
    )

    /** A promise going cold, or already late to somebody. */
    data class OpenItem(
        val id: String,
        val what: String,
        val who: String?,
        val since: String?,
        val waiting: String?,
        val next: String?,
    )

    /** A recurring loss, and the fix. The figures are amounts in their own units. */
    data class Leak(
        val id: String,
        val title: String,
        val pattern: String?,
        val now: LoopAmount?,
        val bestPractice: LoopAmount?,
        val floor: LoopAmount?,
        val idiotIndex: LoopAmount?,
        val delete: String?,
        val change: String?,
        val doer: String?,
        val train: String?,
        val saves: LoopAmount?,
    ) {
        /** The four measures, in order: now, best practice, floor, idiot index. */
        fun measures(locale: Locale = Locale.getDefault()) =
            listOf(
                LoopFigure.of(LoopFigureKind.Now, now, locale),
                LoopFigure.of(LoopFigureKind.BestPractice, bestPractice, locale),
                LoopFigure.of(LoopFigureKind.Floor, floor, locale),
                LoopFigure.of(LoopFigureKind.IdiotIndex, idiotIndex, locale),
            )

        /** What the fix saves, as one figure, when there is a figure. */
        fun saving(locale: Locale = Locale.getDefault()): LoopFigure? =
            saves?.let { LoopFigure.of(LoopFigureKind.Saves, it, locale) }
    }

    /** A floor in danger, and what put it there. */
    data class FloorRisk(
        val id: String,
        val floor: String,
        val status: String?,
        val evidence: String?,
    ) {
        /** The status, lowercased, when it is one of the known states; anything else is null. */
        val known: String?
            get() = status?.lowercase()?.takeIf { it in setOf("at risk", "bent", "crossed") }
    }

    /** A small reversible test the Mac proposes. */
    data class Experiment(
        val id: String,
        val title: String,
        val bold: Boolean,
        /** How this test moves a goal. */
        val serves: String?,
        val change: String?,
        val start: String?,
        val judge: String?,
        /** How it is judged: the measure, its baseline, the measure proving the
         *  change costs too much, the level that stops it, and the undo. */
        val metric: String?,
        val baseline: LoopAmount?,
        val counterMetric: String?,
        val stopRule: String?,
        val undo: String?,
    ) {
        /** The baseline, as one figure, when there is one. */
        fun figures(locale: Locale = Locale.getDefault()): List<LoopFigure> =
            listOfNotNull(baseline?.let { LoopFigure.of(LoopFigureKind.Baseline, it, locale) })
    }

    /** A note worth keeping until it becomes a fix or falls out of the evidence. */
    data class Lesson(
        val id: String,
        val problem: String,
        val evidence: String?,
        val effect: String?,
    )

    /** The line with this id, trimmed; null when the id is blank or no line has it. */
    fun line(id: String?): Line? {
        /**
         * Only the wanted id is trimmed, not the lines' own ids. With duplicate ids, the first
         * line wins.
         */
        val wanted = id?.trim()?.takeUnless { it.isEmpty() } ?: return null
        return lines.firstOrNull { it.id == wanted }
    }

    /** The body's non-empty sections, in card order. */
    val sections: List<LoopCardSection>
        get() = LoopCardSection.entries.filter { it.isEmpty(body).not() }

    /** Where a line is going, with the ids it cites named by their titles. */
    fun servesText(
        serves: String?,
        constraintTitle: String = "The constraint",
    ): String? {
        val text = serves?.trim()?.takeUnless { it.isEmpty() } ?: return null
        val parts = parts(text)
        // Text made only of separators, such as "&, +", has no parts and is returned as it stands.
        if (parts.isEmpty()) return text
        // Mixed words ("supports leak-1 and my own reading") survive: the title is
        // swapped in for the ids and the rest is left alone.
        if (parts.none { lineID(it) != null }) return text
        // Each part naming a line is swapped for that line's title. An id with no titled line
        // makes mapNotNull drop that part. distinct() folds repeats, so "leak 1 and leak-1" gives
        // one title. If every part drops, the result is null, not an empty string.
        return parts.mapNotNull { part ->
            val id = lineID(part)
            if (id == null) part else titleOfLine(id, constraintTitle)
        }.distinct().takeUnless { it.isEmpty() }?.joinToString(", ")
    }

    /** The card's title for a line id, named by the text on the card itself. */
    private fun titleOfLine(id: String, constraintTitle: String): String? {
        // The constraint is named only when the body has one or a line carries that id. Otherwise
        // it gives null, and servesText drops that part.
        if (id == "constraint") {
            // The constraint takes the caller's title, when the card has one.
            return if (body.constraint == null && line(id) == null) {
                null
            } else {
                constraintTitle
            }
        }
        // line() trims and matches exactly, so a line without a title is dropped from servesText
        // just like an unknown id.
        return line(id)?.title
    }

    companion object {
        fun decode(json: JSONObject): LoopCard {
            val id = json.loopID("id")
            // The body is required. When it is missing or not an object, the whole card is
            // unreadable.
            val raw = json.present("body") as? JSONObject ?: throw Unreadable("body")
            val body = Body.decode(raw)
            // Period, headline and tooThin on the card win over the body's copies, which fill in
            // when the card leaves them out. Card keys here are snake_case ("created_at",
            // "too_thin"), while body keys are camelCase.
            return LoopCard(
                id = id,
                kind = json.loopWordOf("kind") { it },
                period = Period.read(json, "period") ?: body.period,
                createdAt = json.loopTime("created_at"),
                headline = json.loopText("headline") ?: body.headline,
                tooThin = json.loopBool("too_thin") ?: body.tooThin,
                body = body,
                lines = json.loopList("lines", Line::decode),
                spoken = json.loopText("spoken"),
            )
        }

        /** The line id a few words name ("leak 2" is "leak-2"), or null when they name none. */
        internal fun lineID(words: String): String? {
            val text = words.trim().lowercase()
            // The constraint is the only id with no number after it.
            if (text == "constraint") return text
            val kind = listOf("open", "leak", "floor", "experiment", "product")
                .firstOrNull { text.startsWith(it) } ?: return null
            // Any run of spaces, dashes, underscores and '#' between the word and the number is
            // skipped, and none is needed: "leak - #2", "leak_2" and "leak2" all give "leak-2".
            val number = text.drop(kind.length).dropWhile { it == ' ' || it == '-' || it == '_' || it == '#' }
            if (number.isEmpty() || number.any { it !in '0'..'9' }) return null
            // Only plain digits get here, so leading zeros drop out: "Leak #07" and "leak-7" both
            // give "leak-7".
            return "$kind-${number.toInt()}"
        }

        /** The sentence split into its parts: at commas, semicolons, '&', '+' and the word "and". */
        private fun parts(serves: String): List<String> =
            serves.split(',', ';', '&', '+').flatMap { raw ->
                val segments = mutableListOf<String>()
                val current = mutableListOf<String>()
                // "and" splits only as a whole word, in any case. "band" and "Anderson" stay
                // whole.
                for (word in raw.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                    if (word.lowercase() == "and") {
                        segments += current.joinToString(" ")
                        current.clear()
                    } else {
                        current += word
                    }
                }
                // The last segment is flushed here. Empty segments from a leading, trailing or
                // doubled "and" are filtered next.
                segments += current.joinToString(" ")
                segments.filter { it.isNotEmpty() }
            }
    }
}
