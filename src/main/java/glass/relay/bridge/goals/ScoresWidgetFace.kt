package glass.relay.bridge.goals

import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * What the Scores widget should show right now. It is the sole decider behind the widget and is
 * kept free of AppWidget plumbing. With no snapshot it shows **nothing**. It shows **needs-goal**
 * when a goal still has to be set. Otherwise it shows the **two scores at top with the story
 * underneath**: a bottleneck headline `title — goal` and a single `move` line. A missing figure
 * shows an em dash, never a fake zero.
 */
sealed class ScoresWidgetFace {

    /** The scores and their "why". Today when [dateLine] is null. */
    data class Shown(
        val dateLine: String?,
        val title: String?,
        val goal: String,
        val move: String,
        val figures: Figures,
    ) : ScoresWidgetFace()

    /** A goal still needs to be set. */
    data object NeedsGoal : ScoresWidgetFace()

    /** No snapshot to show: the empty state. */
    data object Nothing : ScoresWidgetFace()

    sealed class Figures {
        /** The two scores. [progress]/[energy] are [DASH] when that score is withheld. */
        data class Scores(val progress: String, val energy: String) : Figures()

        /** Still calibrating: day [day] of [of], never a fake score. */
        data class Calibrating(val day: Int, val of: Int) : Figures()
    }

    companion object {
        const val DASH = "—" // em dash

        /**
         * Maps [snapshot] to the face at [now] (defaulting to the clock). A null snapshot shows
         * [Nothing]; then needs-goal; otherwise the scores (or calibration progress) with the
         * bottleneck/move story beneath.
         */
        fun face(
            snapshot: ScoresSnapshot?,
            now: ZonedDateTime = ZonedDateTime.now(),
            locale: Locale = Locale.getDefault(),
        ): ScoresWidgetFace {
            if (snapshot == null) return Nothing
            // This is checked before calibration or scores, so a missing goal outranks everything
            // but a missing snapshot.
            if (snapshot.needsGoal) return NeedsGoal

            // Calibration takes precedence, so progress and energy are ignored until it ends.
            val figures = snapshot.calibrating?.let { Figures.Calibrating(it.day, it.of) }
                ?: Figures.Scores(figure(snapshot.progress), figure(snapshot.energy))

            // Without a bottleneck, title stays null while goal and move become empty strings.
            return Shown(
                dateLine = dateLine(snapshot.date, now, locale),
                title = snapshot.bottleneck?.title?.trim(),
                goal = snapshot.bottleneck?.goal?.trim().orEmpty(),
                move = snapshot.bottleneck?.move?.trim().orEmpty(),
                figures = figures,
            )
        }

        /**
         * Any withheld entry hides the score even when a value is present, so it shows DASH rather
         * than a possibly misleading number.
         */
        fun figure(f: ScoresSnapshot.Figure): String =
            if (f.value != null && f.withheld.isEmpty()) f.value.toString() else DASH

        /**
         * A date caption: the ISO [day] rendered short with weekday and without the year,
         * "Tue, Oct 1" (en) / "Tue 1 Oct" (others). `null` for today or a later day, which is
         * shown unnamed. A malformed day passes through unchanged.
         */
        fun dateLine(day: String, now: ZonedDateTime, locale: Locale): String? {
            val today = ScoresDay.day(now)
            // Days are compared as strings, which orders them correctly only while both are the
            // same zero-padded ISO form. For example, "2024-09-30" sorts before "2024-10-01".
            if (day.compareTo(today) >= 0) return null     // today (or a future day) — shown unnamed
            return try {
                LocalDate.parse(day)
                    .format(DateTimeFormatter.ofPattern(datePattern(locale), locale))
            } catch (e: Exception) {
                // An unparseable day that sorts before today is shown as its raw text.
                day                                        // unparseable → pass through
            }
        }

        /**
         * Only the language is checked, so en-GB also gets "Tue, Oct 1".
         */
        private fun datePattern(locale: Locale): String =
            if (locale.language == "en") "EEE, MMM d" else "EEE d MMM"

        /**
         * The next local-midnight boundary the widget should re-evaluate at, given the current
         * local [after].
         */
        fun nextChange(after: ZonedDateTime): ZonedDateTime =
            after.toLocalDate().plusDays(1).atStartOfDay(after.zone)
    }
}
