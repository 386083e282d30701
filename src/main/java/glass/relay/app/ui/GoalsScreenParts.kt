package glass.relay.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.GoalStanding
import glass.relay.bridge.goals.LoopBadge
import glass.relay.bridge.goals.LoopFormat
import glass.relay.bridge.goals.LoopLiveWait
import glass.relay.bridge.goals.LoopReveal
import glass.relay.bridge.goals.LoopScore
import glass.relay.bridge.goals.LoopScoreName
import glass.relay.bridge.goals.LoopScorePoint
import glass.relay.bridge.goals.LoopScores
import glass.relay.bridge.goals.LoopToday
import glass.relay.bridge.goals.LoopTodayMove
import glass.relay.bridge.goals.LoopUsual
import glass.relay.bridge.goals.hardThing
import glass.relay.bridge.goals.hardThingWaitedDays
import glass.relay.bridge.goals.soFar
import glass.relay.bridge.goals.soFarParts
import glass.relay.bridge.goals.usual
import glass.relay.bridge.steer.ControlKind
import java.util.Locale
import kotlinx.coroutines.delay

// The pieces of the goals board that GoalsScreen composes: today's ring, the moves, the
// running "so far" block, the badges, the score tiles, one goal's row, and the reveal overlay.

/** The glyph that introduces a teardown card. */
val teardownGlyph: ImageVector = Icons.Outlined.Insights

/** An ISO day as a short month and day in the device locale; the text itself when it is no day. */
fun shortDay(date: String): String = LoopFormat.day(date, Locale.getDefault()) ?: date

/** A score's name as shown on its tile and its history page. */
@Composable
fun scoreTitle(name: LoopScoreName): String = when (name) {
    LoopScoreName.Progress -> stringResource(R.string.score_progress)
    LoopScoreName.Energy -> stringResource(R.string.score_energy)
    LoopScoreName.Courage -> stringResource(R.string.score_courage)
    // The contributors have no words of their own: their wire name, as a phrase.
    else -> name.wire.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** How long the day's hard thing has waited, or null when it has not waited a day. */
@Composable
fun waitedLine(scores: LoopScores): String? {
    scores.hardThingWaitedDays ?: return null
    val since = scores.hardThing?.waitingSince ?: return null
    return stringResource(R.string.card_waiting_since) + " " + shortDay(since)
}

/** How a reading sits against the usual weeks, or null when there is nothing to say. */
@Composable
fun usualLine(usual: LoopUsual?): String? = when (usual) {
    null -> null
    is LoopUsual.Calibrating -> stringResource(R.string.goals_calibrating)
    is LoopUsual.Compared -> when {
        usual.isBestOfAll -> stringResource(R.string.usual_best_of)
        usual.delta > 0 -> stringResource(R.string.usual_better_than) + " · " + usual.deltaFigure
        usual.delta == 0 -> stringResource(R.string.usual_right_at)
        else -> usual.deltaFigure + " " + stringResource(R.string.usual_versus)
    }
}

/** One goal of the board: its standing card, opening the goal when it is bound to one. */
@Composable
internal fun GoalRow(standing: GoalStanding, onOpenGoal: (String) -> Unit) {
    val goal = standing.goal
    GoalStandingCard(standing, goal?.let { g -> remember(onOpenGoal, g) { GoalOpener(onOpenGoal, g) } }, standing.id)
}

/**
 * Today's ring: the share of the day's moves done, drawn as an arc around the count, with the
 * day's closing word under it. While the reveal plays ([revealing]) the arc stands still.
 */
@Composable
internal fun RingBlock(today: LoopToday, badges: List<LoopBadge>, revealing: Boolean) {
    val fraction = if (today.moves.isEmpty()) 0f else today.doneCount.toFloat() / today.moves.size
    val shown by animateFloatAsState(
        targetValue = fraction,
        animationSpec = tween(if (revealing) 0 else 600),
        label = "ring",
    )
    val track = Palette.line
    val ink = Palette.ink
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                val stroke = Stroke(width = 8.dp.toPx(), cap = StrokeCap.Round)
                drawArc(track, startAngle = -90f, sweepAngle = 360f, useCenter = false, style = stroke)
                if (shown > 0f) drawArc(ink, startAngle = -90f, sweepAngle = 360f * shown, useCenter = false, style = stroke)
            }
            Text(
                "${today.doneCount}/${today.moves.size}",
                color = Palette.ink,
                style = RelayType.headline,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            when (today.closing) {
                LoopToday.Closing.TodayDone -> Text(stringResource(R.string.loop_day_done), color = Palette.ink, style = RelayType.headline)
                LoopToday.Closing.HardThingDone -> Text(stringResource(R.string.ring_hard_thing_done), color = Palette.ink, style = RelayType.headline)
                null -> Unit
            }
            BadgeLines(badges)
        }
    }
}

/** The badges earned, one quiet line each. */
@Composable
internal fun BadgeLines(badges: List<LoopBadge>) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        badges.forEach { badge ->
            val line = when (badge) {
                is LoopBadge.CheckInStreak -> stringResource(R.string.history_streak, badge.days.toString())
                is LoopBadge.CourageStreak -> if (badge.days == 1) stringResource(R.string.history_courage_streak_one)
                else stringResource(R.string.history_courage_streak, badge.days.toString())
                is LoopBadge.PersonalBest -> stringResource(R.string.usual_best_of) + " · " +
                    badge.names.map { scoreTitle(it) }.joinToString(", ")
            }
            Text(line, color = Palette.inkMid, style = RelayType.meta)
        }
    }
}

/**
 * Today's running reading, when the loop has one for a later day than the scores: each shown
 * score's part, and whether a fresh reading is on its way.
 */
@Composable
internal fun SoFarBlock(scores: LoopScores, liveWait: LoopLiveWait?, now: Long) {
    val live = scores.soFar
    val waiting = liveWait?.isWaiting(now, live) == true
    if (live == null && !waiting) return
    Column(
        Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(24.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.so_far_today), Modifier.weight(1f), color = Palette.inkMid, style = RelayType.meta)
            Text(
                stringResource(if (waiting) R.string.so_far_updating else R.string.so_far_updated),
                color = Palette.inkDim,
                style = RelayType.meta,
            )
        }
        if (live != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                scores.soFarParts.forEach { part ->
                    Column(Modifier.weight(1f)) {
                        Text(scoreTitle(part.name), color = Palette.inkMid, style = RelayType.meta)
                        Text(part.figure, color = Palette.ink, style = RelayType.headline)
                    }
                }
            }
            live.reason?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
        }
    }
}

/**
 * The day's moves, not yet done first. A move that marks by tap is marked through [onMark]; the
 * check-in move opens the check-in through [onCheckIn] when there is one tonight.
 */
@Composable
internal fun MoveRows(
    today: LoopToday,
    scores: LoopScores,
    markFailed: Boolean,
    onMark: (LoopTodayMove) -> Unit,
    onCheckIn: (() -> Unit)?,
) {
    Column(Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(24.dp)).padding(vertical = 8.dp)) {
        today.drawnMoves.forEach { move ->
            val tap: (() -> Unit)? = when {
                move.opensCheckIn -> onCheckIn
                move.marksByTap -> { { onMark(move) } }
                else -> null
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(
                        if (tap != null) {
                            Modifier.tapClickable("goals.move", ControlKind.SET, item = move.id, role = Role.Button, onClick = tap)
                        } else {
                            Modifier
                        },
                    )
                    .heightIn(min = 44.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    when {
                        move.done -> Icons.Outlined.CheckCircle
                        move.kind == LoopTodayMove.Kind.Checkin -> Icons.Outlined.TaskAlt
                        else -> Icons.Outlined.RadioButtonUnchecked
                    },
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (move.done) Palette.inkMid else Palette.ink,
                )
                Text(
                    move.text ?: if (move.kind == LoopTodayMove.Kind.Checkin) stringResource(R.string.loop_check_in) else "—",
                    Modifier.weight(1f),
                    color = if (move.done) Palette.inkMid else Palette.ink,
                    style = RelayType.body,
                )
            }
        }
        // The bottleneck's next move, when the day's moves do not carry it.
        scores.bottleneck?.move?.takeIf { m -> today.moves.none { it.text == m } }?.let {
            Text(
                stringResource(R.string.goals_today_move, it),
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = Palette.inkMid,
                style = RelayType.meta,
            )
        }
        if (markFailed) {
            Text(
                stringResource(R.string.loop_fault_did_not_work),
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = Palette.inkMid,
                style = RelayType.meta,
            )
        }
    }
}

/** One tile per shown score: its name, its figure and how it sits against the usual. */
@Composable
internal fun ScoreTiles(scores: LoopScores, names: List<LoopScoreName>, onOpenScore: (LoopScoreName) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        names.forEach { name ->
            val figure = scores.figure(name)
            Column(
                Modifier
                    .weight(1f)
                    .background(Palette.surface, RoundedCornerShape(24.dp))
                    .tapClickable("goals.score_tile", ControlKind.GO, item = name.wire, role = Role.Button) { onOpenScore(name) }
                    .padding(16.dp)
                    .semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(scoreTitle(name), color = Palette.inkMid, style = RelayType.meta, maxLines = 1)
                Text(
                    figure.text,
                    color = if (figure is LoopScores.Figure.Value) Palette.ink else Palette.inkDim,
                    style = RelayType.title,
                    maxLines = 1,
                )
                val note = when (figure) {
                    is LoopScores.Figure.Calibrating ->
                        stringResource(R.string.goals_calibrating_day, figure.calibrating.day.toString(), figure.calibrating.of.toString())
                    is LoopScores.Figure.Withheld -> figure.reason
                    is LoopScores.Figure.Value -> usualLine(scores.usual(name))
                }
                note?.let { Text(it, color = Palette.inkMid, style = RelayType.meta, maxLines = 2) }
            }
        }
    }
}

/**
 * The reveal of a scored day, over the whole screen: its beats one after another, each held for
 * its own time, the last one until a tap. A tap anywhere ends it through [onDismiss].
 */
@Composable
internal fun RevealOverlay(reveal: LoopReveal, onDismiss: () -> Unit) {
    val index = remember(reveal) { mutableIntStateOf(0) }
    LaunchedEffect(reveal) {
        while (index.intValue < reveal.beats.lastIndex) {
            delay(LoopReveal.holdMs(reveal.beats[index.intValue]))
            index.intValue += 1
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .tapClickable("goals.reveal", ControlKind.GO, role = Role.Button, onClick = onDismiss)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        when (val beat = reveal.beats.getOrNull(index.intValue)) {
            is LoopReveal.Beat.Progress -> RevealBeat(
                when (val h = beat.heading) {
                    LoopReveal.Heading.Today -> stringResource(R.string.growth_today)
                    LoopReveal.Heading.Yesterday -> stringResource(R.string.loop_yesterday)
                    is LoopReveal.Heading.Day -> shortDay(h.date)
                } + " · " + stringResource(R.string.score_progress),
                beat.value.toString(),
                usualLine(beat.usual),
            )
            is LoopReveal.Beat.Courage -> RevealBeat(
                stringResource(R.string.score_courage),
                beat.value.toString(),
                beat.streak?.let {
                    if (it == 1) stringResource(R.string.history_courage_streak_one)
                    else stringResource(R.string.history_courage_streak, it.toString())
                },
            )
            is LoopReveal.Beat.OneThing -> RevealBeat(null, beat.text, null)
            null -> Unit
        }
    }
}

@Composable
private fun RevealBeat(heading: String?, figure: String, note: String?) {
    Column(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        heading?.let { Text(it, color = Palette.inkMid, style = RelayType.meta, textAlign = TextAlign.Center) }
        Text(
            figure,
            color = Palette.ink,
            style = if (heading == null) RelayType.title else RelayType.hero,
            textAlign = TextAlign.Center,
        )
        note?.let { Text(it, color = Palette.inkMid, style = RelayType.body, textAlign = TextAlign.Center) }
    }
}

/**
 * A score's readings over the window as a line, the best reading marked with a dot when it falls
 * inside the window.
 */
@Composable
internal fun Sparkline(
    points: List<LoopScorePoint>,
    best: LoopScorePoint?,
    windowDays: Int,
    modifier: Modifier = Modifier,
) {
    val ink = Palette.ink
    val line = Palette.line
    Canvas(modifier) {
        if (points.isEmpty()) return@Canvas
        // Readings run 0 to 100; the window is laid out by position, one step per reading.
        val steps = maxOf(points.size - 1, 1)
        fun at(i: Int, value: Double) = Offset(
            x = size.width * i / steps,
            y = size.height * (1f - (value.coerceIn(0.0, 100.0) / 100.0).toFloat()),
        )
        drawLine(line, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
        val path = Path()
        points.forEachIndexed { i, p ->
            val o = at(i, p.value)
            if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
        }
        drawPath(path, ink, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        if (points.size == 1) drawCircle(ink, 3.dp.toPx(), at(0, points[0].value))
        best?.let { b ->
            val i = points.indexOfFirst { it.date == b.date }
            if (i >= 0) drawCircle(ink, 4.dp.toPx(), at(i, points[i].value))
        }
    }
}

/** The top of one score's history: its name, its figure, how it sits against the usual, its
 *  confidence and weight, and the parts that make it up, each opening its own history. */
@Composable
internal fun HistoryHead(name: LoopScoreName, scores: LoopScores, fallback: LoopScore?) {
    val score = scores.score(name) ?: fallback
    val figure = if (score != null && scores.score(name) == null) LoopScores.figure(score) else scores.figure(name)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(scoreTitle(name), color = Palette.inkMid, style = RelayType.meta)
        Text(figure.text, color = Palette.ink, style = RelayType.largeTitle)
        usualLine(scores.usual(name))?.let { Text(it, color = Palette.inkMid, style = RelayType.body) }
        (figure as? LoopScores.Figure.Withheld)?.reason?.let { Text(it, color = Palette.inkMid, style = RelayType.body) }
        score?.confidence?.let {
            CardFact(stringResource(R.string.history_confidence), it.wire.replaceFirstChar { c -> c.uppercase() })
        }
        score?.weightPercent?.let { CardFact(stringResource(R.string.history_weight), "$it%") }
        score?.evidence?.forEach { CardNote(it) }
    }
}

/** The parts a score is made of, one tappable row each. */
@Composable
internal fun HistoryParts(parts: List<LoopScore>, onOpenScore: (LoopScoreName) -> Unit) {
    Group {
        parts.forEachIndexed { i, part ->
            Divided(i)
            SettingsRow(
                icon = Icons.Outlined.Insights,
                title = scoreTitle(part.name),
                id = "goals.score_history.part",
                kind = ControlKind.GO,
                onClick = { onOpenScore(part.name) },
                value = LoopScores.figure(part).text,
                item = part.name.wire,
            )
        }
    }
}
