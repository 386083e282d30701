package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject
import java.util.Locale

/**
 * The weekly review, decoded from a review row whose `body` holds the
 * review itself, either as an object or as a JSON string.
 */
data class LoopReview(
    val week: Week,
    val createdAt: Long? = null,
    val headline: Headline? = null,
    val wins: List<Win> = emptyList(),
    val floors: List<FloorCheck> = emptyList(),
    val verdicts: List<Verdict> = emptyList(),
    val coaching: String? = null,
    val coachingEvidence: String? = null,
    val noticed: List<Noticed> = emptyList(),
    val proposals: List<Proposal> = emptyList(),
    val growth: String? = null,
    val spoken: String? = null,
    /** Answers by key; blank answers are left out. */
    internal val answered: Map<String, LoopCardDecision> = emptyMap(),
    /** Standing per key of the row's `verdicts` object; null when it has none. */
    internal val standings: Map<String, Standing>? = null,
) {
    /** Keyed by the first day of the week. */
    val id: String get() = "rev_${week.from}"

    val line: String? get() = headline?.text

    /** The sections that have something to show, in declaration order. */
    val sections: List<LoopReviewSection> get() =
        LoopReviewSection.entries.filter { section -> !section.isEmpty(this) }

    data class Week(val from: String, val to: String) {
        fun text(locale: Locale = Locale.getDefault()): String? = LoopFormat.interval(from, to, locale)
    }

    data class Headline(
        val text: String?,
        val value: LoopAmount?,
        val target: LoopAmount?,
        val source: String?,
        val whyMissing: String?,
    ) {
        /** A dash in place of a source means the value was not read. */
        val unread: Boolean get() = source in setOf("\u2014", "\u2013", "-")

        fun figures(locale: Locale = Locale.getDefault()): List<LoopFigure> = listOfNotNull(
            LoopFigure.of(LoopFigureKind.ThisWeek, value, locale, unread, whyMissing),
            target?.let { LoopFigure.of(LoopFigureKind.GoalPace, it, locale) },
        )
    }

    data class Win(val text: String, val value: LoopAmount?, val cites: List<String>) {
        fun figure(locale: Locale = Locale.getDefault()): LoopFigure? =
            value?.let { LoopFigure.of(LoopFigureKind.Result, it, locale) }
    }

    data class FloorCheck(val floor: String, val status: String?, val evidence: String?) {
        /**
         * Matching is case-insensitive. Locale.ROOT keeps lowercasing independent of the device
         * locale. A null or unmatched status is Unknown.
         */
        val state: LoopFloorState
            get() = status?.let { s -> LoopFloorState.entries.firstOrNull { it.wire == s.lowercase(Locale.ROOT) } }
                ?: LoopFloorState.Unknown
    }

    data class Verdict(
        val experiment: String?,
        val title: String,
        val verdict: LoopVerdict?,
        val reason: String?,
        val metric: LoopAmount?,
        val counter: LoopAmount?,
    ) {
        fun figures(locale: Locale = Locale.getDefault()): List<LoopFigure> = listOfNotNull(
            metric?.let { LoopFigure.of(LoopFigureKind.Result, it, locale) },
            counter?.let { LoopFigure.of(LoopFigureKind.Counter, it, locale) },
        )

        /** Only a verdict tied to an experiment can override it. */
        val overrides: List<LoopExperimentDecision>
            get() = (if (experiment != null) verdict?.overrides else null) ?: emptyList()
    }

    data class Noticed(val text: String, val evidence: String?, val cites: List<String>)

    data class Proposal(
        val id: String?,
        val title: String,
        val change: String?,
        val why: String?,
        val metric: String?,
        val counterMetric: String?,
        val stopRule: String?,
        val undo: String?,
        val baseline: LoopAmount?,
        val goal: String?,
        val bold: Boolean,
        internal val decision: LoopCardDecision?,
    ) {
        fun figures(locale: Locale = Locale.getDefault()): List<LoopFigure> =
            listOfNotNull(baseline?.let { LoopFigure.of(LoopFigureKind.Baseline, it, locale) })
    }

    data class Standing(val state: LoopExperimentState, val decidedBy: String?)

    companion object {
        fun decode(o: JSONObject): LoopReview {
            // A string body is parsed here. Malformed JSON in it throws, so the whole review fails
            // rather than decoding as empty.
            val body = when (val raw = o.present("body")) {
                is String -> JSONObject(raw)
                is JSONObject -> raw
                else -> throw Unreadable("body")
            }
            // The row's own week is optional; the body's week is the fallback.
            val outer = try {
                // A row week of the wrong type is ignored so the body's week can still serve. A
                // wrong-typed body week still throws.
                week(o.present("week"))
            } catch (e: Exception) {
                null
            }
            // The row's week wins when its first day normalises. Otherwise the body's week is
            // used, and if neither normalises the review is unreadable.
            val found = listOfNotNull(outer, week(body.present("week")))
                .firstOrNull { LoopDate.normalised(it.from) != null } ?: throw Unreadable("week")
            // This cannot be null, because found was picked only for a from that normalises.
            val from = LoopDate.normalised(found.from)!!
            // A missing or unreadable end day becomes from plus six days, a seven-day span
            // counting both ends. If that addition also fails, the week is the single day from.
            val to = LoopDate.normalised(found.to) ?: LoopDate.plus(from, 6) ?: from
            val coaching = coaching(body)
            val span = Week(from, to)
            val createdAt = o.loopTime("created_at")
            val headline = body.present("headline")?.let {
                // A headline that is present but not an object fails the whole decode, unlike
                // coaching, which is dropped.
                headline(it as? JSONObject ?: throw Unreadable("headline"))
            }
            val wins = body.loopList("wins") { w ->
                Win(w.loopText("text") ?: "", LoopAmount.read(w, "value"), w.loopCites("cites"))
            }.filter { it.text.isNotEmpty() }
            val floors = body.loopList("floors") { f ->
                FloorCheck(f.loopText("floor") ?: "", f.loopText("status"), f.loopText("evidence"))
            }.filter { it.floor.isNotEmpty() }
            // Verdicts are not filtered, so an empty title is kept.
            val verdicts = body.loopList("verdicts") { v ->
                Verdict(
                    v.loopText("experiment"),
                    v.loopText("title") ?: "",
                    v.loopWordOf("verdict", LoopVerdict.Companion::of),
                    v.loopText("reason"),
                    LoopAmount.read(v, "metric"),
                    LoopAmount.read(v, "counter"),
                )
            }
            val noticed = body.loopList("noticed") { n ->
                Noticed(n.loopText("text") ?: "", n.loopText("evidence"), n.loopCites("cites"))
            }.filter { it.text.isNotEmpty() }
            val proposals = body.loopList("proposals") { p ->
                val change = p.loopText("change")
                Proposal(
                    id = p.loopText("id"),
                    title = p.loopText("title") ?: change ?: "",
                    change = change,
                    why = p.loopText("why"),
                    metric = p.loopText("metric"),
                    counterMetric = p.loopText("counter_metric") ?: p.loopText("counterMetric"),
                    stopRule = p.loopText("stop_rule") ?: p.loopText("stopRule"),
                    undo = p.loopText("undo"),
                    baseline = LoopAmount.read(p, "baseline"),
                    goal = p.loopText("goal"),
                    bold = when (val bold = p.present("bold")) {
                        // A missing bold means false. A non-boolean such as the string "true"
                        // fails the decode.
                        null -> false
                        is Boolean -> bold
                        else -> throw Unreadable("bold")
                    },
                    decision = p.loopWordOf("decision", LoopCardDecision.Companion::of),
                )
            }
            val growth = body.loopText("growth")
            // The row's spoken text takes precedence over the body's.
            val spoken = o.loopText("spoken") ?: body.loopText("spoken")
            // A single non-string answer throws inside answers, which drops every answer, not just
            // that one.
            val answered = try {
                answers(o.present("decisions"))
            } catch (e: Exception) {
                emptyMap()
            }
            // Null means the row has no usable verdicts object, as distinct from an empty one.
            val standings = try {
                standings(o.present("verdicts"))
            } catch (e: Exception) {
                null
            }
            return LoopReview(
                span, createdAt, headline, wins, floors, verdicts, coaching?.first, coaching?.second,
                noticed, proposals, growth, spoken, answered, standings,
            )
        }

        /** A bare string is the first day alone; an object carries both ends. */
        private fun week(v: Any?): Week? = when (v) {
            null -> null
            is String -> Week(v, "")
            is JSONObject -> Week(v.loopText("from") ?: "", v.loopText("to") ?: "")
            else -> throw Unreadable("week")
        }

        private fun headline(h: JSONObject): Headline = Headline(
            h.loopText("text"),
            LoopAmount.read(h, "value"),
            LoopAmount.read(h, "target"),
            h.loopText("source"),
            h.loopText("why_missing"),
        )

        /** Coaching is either plain text or an object with text and evidence; anything unreadable is dropped. */
        private fun coaching(body: JSONObject): Pair<String, String?>? = try {
            when (val c = body.present("coaching")) {
                is String -> c.trim().takeIf { it.isNotEmpty() }?.let { it to null }
                is JSONObject -> c.loopText("text")?.let { text ->
                    text to try {
                        c.loopText("evidence")
                    } catch (e: Exception) {
                        null
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }

        private fun answers(v: Any?): Map<String, LoopCardDecision> {
            val obj = v as? JSONObject ?: return emptyMap()
            val out = LinkedHashMap<String, LoopCardDecision>()
            for (key in obj.keys()) {
                val word = (obj.get(key) as? String ?: throw Unreadable("decisions")).trim()
                // Keys are trimmed, so two keys equal after trimming collapse and the later one in
                // iteration order wins.
                if (word.isNotEmpty()) out[key.trim()] = LoopCardDecision.of(word)
            }
            return out
        }

        /** An unreadable entry becomes an unknown standing rather than failing the map. */
        private fun standings(v: Any?): Map<String, Standing>? {
            val obj = v as? JSONObject ?: return null
            val out = LinkedHashMap<String, Standing>()
            for (key in obj.keys()) {
                val name = key.trim()
                val standing = try {
                    val row = obj.get(key) as? JSONObject ?: throw Unreadable("verdicts")
                    Standing(
                        row.loopWordOf("state", LoopExperimentState.Companion::of) ?: LoopExperimentState.Unknown,
                        row.loopWordOf("decided_by") { it },
                    )
                } catch (e: Exception) {
                    Standing(LoopExperimentState.Unknown, null)
                }
                // As with answers, names equal after trimming overwrite each other.
                out[name] = standing
            }
            return out
        }
    }
}

/**
 * The review, when the loop is both available and enabled.
 */
val LoopState.latestReview: LoopReview? get() = if (available && enabled) review else null

/**
 * The review, if it covers the week asked for. When the date asked for
 * cannot be read, any review there is is handed back.
 */
fun LoopState.review(askedFor: String?): LoopReview? {
    // Unlike latestReview, this does not check enabled, so a disabled loop still hands back its
    // review.
    val review = review ?: return null
    if (!available) return null
    // An unreadable or missing date matches any week.
    val week = LoopDate.normalised(askedFor) ?: return review
    // An exact string match, so week.from must already be in the normalised form.
    return if (review.week.from == week) review else null
}

/**
 * The answer that was given, or else the answer the reviewer filed. A
 * proposal that an experiment was started from counts as accepted.
 */
fun LoopState.decision(on: LoopReview.Proposal): LoopCardDecision? {
    val review = review ?: return null
    val id = on.id ?: return null

    // Order matters: an answer given here wins over the reviewer's filed decision, which wins over
    // a linked experiment.
    review.answered[id]?.let { return it }
    on.decision?.let { return it }

    // Only an experiment whose sourceRef is exactly "<week start>/<proposal id>" counts, so the
    // same id from another week's review does not.
    return experiments.firstNotNullOfOrNull { experiment ->
        val filed = experiment.source == "review" && experiment.sourceRef == "${review.week.from}/$id"
        if (filed) LoopCardDecision.Accepted else null
    }
}

/**
 * Whether the question asked of a proposal is still to be put.
 */
fun LoopState.offersAnswers(on: LoopReview.Proposal): Boolean =
    available && enabled && on.id != null && decision(on) == null

/**
 * The state the person set for a verdict's experiment, when it was the
 * person who decided it.
 */
fun LoopState.personsWord(on: LoopReview.Verdict): LoopExperimentState? {
    if (!available) return null
    val id = on.experiment ?: return null
    val review = review ?: return null
    val standing = review.standings?.get(id) ?: return null

    // An Unknown state counts as no word from the person.
    return standing.state.takeIf { standing.decidedBy == "person" && it != LoopExperimentState.Unknown }
}

/**
 * The decisions a verdict may offer the person: all of them when no
 * standings are known, none once the person has decided, and otherwise
 * only while the experiment is still in the state the verdict leaves.
 */
fun LoopState.overrides(on: LoopReview.Verdict): List<LoopExperimentDecision> {
    if (!available || !enabled) return emptyList()
    val review = review ?: return emptyList()
    val id = on.experiment ?: return emptyList()

    // The answer came from the person, and the question is not repeated
    // for them.
    val standings = review.standings ?: return on.overrides
    // Once standings are known, an experiment missing from them is offered nothing.
    val standing = standings[id] ?: return emptyList()
    if (standing.decidedBy == "person") return emptyList()

    // A verdict that leaves no state offers nothing.
    val leaves = on.verdict?.leaves
    return if (leaves != null && standing.state == leaves) on.overrides else emptyList()
}

/**
 * A proposal may be taken or refused. Null when the week cannot be read
 * or the proposal is blank.
 */
fun LoopWire.decideProposal(week: String, proposal: String, accepted: Boolean): LoopCommand? {
    // The trimmed id is what gets sent.
    val id = proposal.trim()
    val weekISO = LoopDate.normalised(week)
    if (id.isEmpty() || weekISO == null) return null

    return LoopCommand("proposal.decide", mapOf(
        "week" to weekISO,
        "proposal" to id,
        "decision" to if (accepted) "accepted" else "refused",
    ))
}

/**
 * Closes an experiment with a decision and an optional reason. Null
 * when the id is blank; a blank reason is left out.
 */
fun LoopWire.decideExperiment(
    id: String,
    decision: LoopExperimentDecision,
    reason: String? = null,
): LoopCommand? {
    // The trimmed id is what gets sent.
    val subject = id.trim()
    if (subject.isEmpty()) return null

    // The map is mutable only so the reason can be added.
    return LoopCommand("experiment.decide", mutableMapOf(
        "id" to subject,
        "decision" to decision.wire,
    ).apply {
        // The trimmed reason is sent.
        reason?.trim()?.takeIf { it.isNotEmpty() }?.let { put("reason", it) }
    })
}
