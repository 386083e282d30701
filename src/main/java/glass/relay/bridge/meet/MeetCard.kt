package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * The decoded, typed form of a chapter card, keyed by [MeetChapter].
 *
 * Each subclass carries exactly what its card needs to render. [decode]
 * turns one payload object into the matching card.
 */
sealed class MeetCard(val chapter: MeetChapter) {
    /** HELLO - feed names and the personalities. */
    data class Hello(
        val names: List<String>,
        val personalities: List<MeetPersonality>
    ) : MeetCard(MeetChapter.HELLO)

    /** KNOW - a summary with optional points and portrait. */
    data class Know(
        val summary: String,
        val points: List<String> = emptyList(),
        val portrait: MeetPortrait? = null
    ) : MeetCard(MeetChapter.KNOW)

    /**
     * PROGRESS - focus items and an optional [when]. A payload with no
     * decodable focus items never becomes a card (see [decode]).
     */
    data class Progress(
        val focus: List<MeetFocus>,
        val `when`: String?
    ) : MeetCard(MeetChapter.PROGRESS)

    /**
     * WORK - [task] is always present (falls back to the result title
     * when the payload omits it); [job] and [result] are optional
     * (see [MeetResult]).
     */
    data class Work(
        val task: String,
        val job: String?,
        val result: MeetResult?
    ) : MeetCard(MeetChapter.WORK)

    /** CALENDAR - see [MeetCalendarCard]. */
    data class Calendar(val card: MeetCalendarCard) : MeetCard(MeetChapter.CALENDAR)

    /** CALLS - the relay number and the number; both optional. */
    data class Calls(
        val relayNumber: String?,
        val number: String?
    ) : MeetCard(MeetChapter.CALLS)

    /** FINANCE - see [MeetFinanceCard]. */
    data class Finance(val card: MeetFinanceCard) : MeetCard(MeetChapter.FINANCE)

    /** PEOPLE - see [MeetPeopleCard]. */
    data class People(val card: MeetPeopleCard) : MeetCard(MeetChapter.PEOPLE)

    /** FITNESS - see [MeetFitnessCard]. */
    data class Fitness(val card: MeetFitnessCard) : MeetCard(MeetChapter.FITNESS)

    /** APPS - proposed apps with an optional intro (see [MeetProposal]). */
    data class Apps(
        val proposals: List<MeetProposal>,
        val intro: String? = null
    ) : MeetCard(MeetChapter.APPS)

    data class MeetResult(val title: String, val url: String?)

    /** PLAY - proposed options (see [MeetPlayOption]). */
    data class Play(val options: List<MeetPlayOption>) : MeetCard(MeetChapter.PLAY)

    /**
     * TIMEBACK - free-time opportunities (see [MeetOpportunity]). [decode]
     * keeps at most five.
     */
    data class TimeBack(val opportunities: List<MeetOpportunity>) : MeetCard(MeetChapter.TIMEBACK)

    /** SMARTER - plans (see [MeetPlan]). */
    data class Smarter(val plans: List<MeetPlan>) : MeetCard(MeetChapter.SMARTER)

    companion object {
        /**
         * Decode one payload object. Returns null for chapters that carry
         * no decoded card (GLASSES, EARBUDS, AGENTS, STOP, VIDEO and EMAIL),
         * for a missing/unknown chapter key, and when a required field
         * is missing.
         */
        fun decode(payload: JSONObject?): MeetCard? {
            if (payload == null) return null
            // A missing or unrecognised chapter key yields null.
            val chapter = MeetChapter.of(payload.str("chapter")) ?: return null
            // There is no else branch, so a new MeetChapter value must be handled here before this
            // compiles.
            return when (chapter) {
                MeetChapter.HELLO -> Hello(
                    names = payload.strings("names"),
                    personalities = payload.objects("personalities").mapNotNull { p ->
                        val id = p.text("id") ?: return@mapNotNull null
                        // A personality without an id is skipped. The name falls back to the id,
                        // and a missing line becomes an empty string.
                        MeetPersonality(id, p.text("name") ?: id, p.str("line").orEmpty())
                    }
                )

                // A missing summary returns null from decode itself, not just from this branch.
                MeetChapter.KNOW -> Know(
                    summary = payload.text("summary") ?: return null,
                    points = MeetKnowPoints.decode(payload.opt("points")),
                    portrait = MeetPortrait.decode(payload)
                )

                MeetChapter.PROGRESS -> {
                    val focus = payload.objects("focus").mapNotNull { MeetFocus.decode(it) }
                    // Unlike APPS, PLAY and SMARTER, an empty list here means no card at all. This
                    // covers both missing focus entries and entries that all fail to decode.
                    if (focus.isEmpty()) null else Progress(
                        focus = focus,
                        `when` = payload.text("when")
                    )
                }

                MeetChapter.WORK -> {
                    // A result object without a title is dropped entirely, so a non-null result
                    // always has a title. The url goes through webUrl, and a null url is passed
                    // as-is.
                    val result = payload.optJSONObject("result")
                        ?.let { r ->
                            r.text("title")?.let { MeetResult(it, webUrl(r.str("url"))) }
                        }
                    // The task falls back to the result title. When neither is present, the whole
                    // decode returns null rather than building a Work card.
                    val task = payload.text("task") ?: result?.title ?: return null
                    Work(task = task, job = payload.text("job"), result = result)
                }

                // These sub-card decoders return a non-null card, so these chapters never yield
                // null here.
                MeetChapter.CALENDAR -> Calendar(card = MeetCalendarCard.decode(payload))

                // This card is built even when both numbers are absent.
                MeetChapter.CALLS -> Calls(
                    relayNumber = payload.text("relay_number"),
                    number = payload.text("number")
                )

                MeetChapter.FINANCE -> Finance(MeetFinanceCard.decode(payload))

                MeetChapter.PEOPLE -> People(MeetPeopleCard.decode(payload))

                MeetChapter.FITNESS -> Fitness(MeetFitnessCard.decode(payload))

                MeetChapter.APPS -> {
                    // The card is kept even when every proposal fails to decode.
                    val proposals = payload.objects("proposals").mapNotNull { MeetProposal.decode(it) }
                    Apps(
                        proposals = proposals,
                        intro = payload.text("intro")
                    )
                }

                // An option needs both a kind and a title.
                MeetChapter.PLAY -> {
                    // A missing why becomes an empty string rather than skipping the option.
                    val options = payload.objects("options").mapNotNull { o ->
                        val kind = o.text("kind") ?: return@mapNotNull null
                        val title = o.text("title") ?: return@mapNotNull null
                        MeetPlayOption(kind, title, o.str("why").orEmpty())
                    }
                    Play(options)
                }

                MeetChapter.TIMEBACK -> {
                    // take(5) runs after mapNotNull, so undecodable entries don't use up slots.
                    // For example, 7 entries with 2 bad ones yield the 5 good ones.
                    val opportunities = payload.objects("opportunities")
                        .mapNotNull { MeetOpportunity.decode(it) }
                        .take(5)
                    TimeBack(opportunities)
                }

                MeetChapter.SMARTER -> {
                    val plans = payload.objects("plans")
                        .mapNotNull { MeetPlan.decode(it) }
                    Smarter(plans)
                }

                // Chapters with no client-bound card.
                MeetChapter.GLASSES, MeetChapter.EARBUDS, MeetChapter.AGENTS -> null

                MeetChapter.STOP, MeetChapter.VIDEO, MeetChapter.EMAIL -> null
            }
        }
    }
}
