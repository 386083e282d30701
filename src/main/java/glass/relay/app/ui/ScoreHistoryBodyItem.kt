/*
 * Adds a single lazy-list item that shows one score's history for the chosen window. The caller
 * owns the window as a MutableState. Tapping a chip writes to it, and because the item reads
 * window.value while composing, the chips, the point query and the chart are all rebuilt for the
 * new window. The personal best and the streaks take no window argument, so those notes stay the
 * same whichever chip is selected.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.LoopScore
import glass.relay.bridge.goals.LoopScoreName
import glass.relay.bridge.goals.LoopScoreWindow
import glass.relay.bridge.goals.LoopScores
import glass.relay.bridge.goals.courageStreak
import glass.relay.bridge.goals.personalBest
import glass.relay.bridge.goals.points
import glass.relay.bridge.goals.streak
import glass.relay.bridge.steer.ControlKind

/**
 * The trend for one score: the window chips, the sparkline (or an empty
 * note when the window has no points), and the best / streak / change
 * notes beneath it.
 */
internal fun LazyListScope.historyBody(
    scores: LoopScores,
    name: LoopScoreName,
    window: MutableState<LoopScoreWindow>,
) {
    // Everything sits in one item, so the list treats the chips, the chart and the notes as a
    // single entry.
    item {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // There is one chip per enum entry, in declaration order, so a new window entry
                // gets a chip with no change here.
                for (w in LoopScoreWindow.entries) {
                    // window.value holds exactly one entry, so exactly one chip is styled as
                    // selected.
                    val selected = w == window.value
                    // The control id is the same for every chip, and the lowercased entry name
                    // tells the chips apart. Padding comes after the background and the click
                    // modifier, so the whole padded chip is coloured and tappable.
                    Text(
                        text = stringResource(R.string.history_window, w.days),
                        modifier = Modifier
                            .background(
                                if (selected) Palette.raised else Palette.ground,
                                RoundedCornerShape(10.dp),
                            )
                            .tapClickable(
                                id = "goals.score_history_screen.history_window",
                                kind = ControlKind.SET,
                                item = w.name.lowercase(),
                                onClick = { window.value = w },
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (selected) Palette.ink else Palette.inkMid,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
            // This is read during composition, so it is queried again whenever the window changes.
            val points = scores.points(name, window.value)
            // An empty window shows the text note instead, so Sparkline is never given an empty
            // list.
            if (points.isEmpty()) {
                Text(
                    text = stringResource(R.string.history_none),
                    color = Palette.inkMid,
                    fontSize = 16.sp,
                )
            } else {
                // The best passed here is the same one used in the note below, not one limited to
                // this window.
                Sparkline(
                    points = points,
                    best = scores.personalBest(name),
                    windowDays = window.value.days,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp),
                )
            }
            // This note appears even when the window has no points, and is left out only when
            // there is no best.
            scores.personalBest(name)?.let { best ->
                Note(stringResource(R.string.history_best, LoopScore.format(best.value), shortDay(best.date)))
            }
            // Courage has its own streak wording, with a singular form.
            if (name == LoopScoreName.Courage) {
                // A null streak shows no note. A value of 1 uses the singular string, and any
                // other value, such as 0 or 3, fills in the count.
                scores.courageStreak?.let { weeks ->
                    Note(
                        if (weeks == 1) {
                            stringResource(R.string.history_courage_streak_one)
                        } else {
                            stringResource(R.string.history_courage_streak, weeks)
                        }
                    )
                }
            } else {
                // The other scores share one streak string and show nothing when the streak is
                // null.
                scores.streak(name)?.let { s -> Note(stringResource(R.string.history_streak, s)) }
            }
            // The recorded change text for this score, if any.
            scores.changes[name]?.let { change ->
                Text(
                    text = change,
                    color = Palette.ink,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
