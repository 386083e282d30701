/*
 * Draws the goals screen. GoalsScreen asks for a board when it opens and again on pull-to-refresh.
 * It holds local state for the reveal overlay, the check-in sheet and a minute clock, and hands
 * those holders to GoalsScreenBoxContent to draw the board. Check-in and reveal asks passed in by
 * the host become sheet or overlay state and are reported taken through callbacks, and any still
 * pending are also reported when the screen leaves. BoardList stacks scores, goal standings,
 * review and days row in a lazy list; ScoresTop builds the score block from today's marks, and the
 * smaller composables draw the floor line, goal cards and bottleneck rows.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.GoalStanding
import glass.relay.bridge.goals.GoalsBoard
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopBottleneck
import glass.relay.bridge.goals.LoopCheckInAsk
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopFloorKind
import glass.relay.bridge.goals.LoopPhase
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopReveal
import glass.relay.bridge.goals.LoopRevealAsk
import glass.relay.bridge.goals.LoopScoreFloor
import glass.relay.bridge.goals.LoopScoreName
import glass.relay.bridge.goals.LoopScores
import glass.relay.bridge.goals.LoopTodayMove
import glass.relay.bridge.goals.asked
import glass.relay.bridge.goals.badges
import glass.relay.bridge.goals.checkIn
import glass.relay.bridge.goals.shownScores
import glass.relay.bridge.goals.tonightsCheckIn
import glass.relay.bridge.steer.ControlKind
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * Callbacks flow out and state flows in. The default onCommand calls its completion with
 * NotConnected at once, so a host that wires no commands still gets a failure back instead of
 * silence.
 */
@Composable
fun GoalsScreen(
    state: GoalsSession.State,
    header: @Composable () -> Unit,
    onAsk: () -> Unit,
    onMark: (LoopTodayMove) -> Unit,
    onOpenScore: (LoopScoreName) -> Unit,
    onOpenGoal: (String) -> Unit,
    onTurnOn: () -> Unit,
    onRetry: () -> Unit,
    onOpenDays: () -> Unit = {},
    onOpenReview: (String) -> Unit = {},
    onCommand: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit = { _, done ->
        done(LoopResult.Failure.NotConnected)
    },
    checkInAsked: String? = null,
    revealAsked: String? = null,
    onTookCheckInAsk: () -> Unit = {},
    onTookRevealAsk: () -> Unit = {},
    onRevealing: (Boolean) -> Unit = {},
) {
    // Opening the screen asks for a fresh board.
    LaunchedEffect(Unit) { onAsk() }
    // Only the pull gesture sets this true, and only the effect below sets it false again, so the
    // spinner depends on onAsk changing loop, growth or link.
    val refreshing = remember { mutableStateOf(false) }
    // A new loop, growth or link state ends the pull's spinner.
    val loop = state.loop
    val growth = state.growth
    val link = state.link
    // Keyed on all three values, so a change in any one restarts the effect; on first composition
    // it just writes false.
    LaunchedEffect(loop, growth, link) { refreshing.value = false }

    val pull = rememberPullToRefreshState()
    val context = LocalContext.current
    // reveal holds what the overlay shows, null when closed. revealPlayed stays true after
    // dismissal, so the automatic reveal fires at most once while this screen is composed.
    val reveal = remember { mutableStateOf<LoopReveal?>(null) }
    val revealPlayed = remember { mutableStateOf(false) }
    // The check-in ask shown in the sheet, if any.
    val checkingIn = remember { mutableStateOf<LoopCheckInAsk?>(null) }

    // Today's reveal plays once, when the board has scores. The ask path can set it too
    // (`revealAsked`).
    val board = state.board
    // These keys rerun the check when a new day's scores arrive or the board gains or loses
    // scores.
    val date = loop?.scores?.date
    val hasScores = board.scores != null
    LaunchedEffect(date, hasScores) {
        val loop = state.loop
        if (reveal.value == null && !revealPlayed.value && loop != null && board.scores != null) {
            // RevealSeen's stored value goes into LoopReveal.of. A null result leaves revealPlayed
            // false, so a later key change can try again.
            LoopReveal.of(loop, RevealSeen.get(context))?.let {
                revealPlayed.value = true
                reveal.value = it
            }
        }
    }
    // Tells the host whether the reveal overlay is up, and that it is not once the screen leaves.
    val revealing = rememberUpdatedState(onRevealing)
    val hasReveal = reveal.value != null
    // Keyed on hasReveal, so the host hears only open and close transitions, not every
    // recomposition.
    LaunchedEffect(hasReveal) { revealing.value(reveal.value != null) }
    DisposableEffect(Unit) {
        onDispose { revealing.value(false) }
    }

    // Ticks `now` every minute so time-based copy stays current.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Runs until the effect leaves composition, which cancels the delay and ends the loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            now.value = System.currentTimeMillis()
        }
    }
    // A new live wait or loop resets `now` at once.
    val liveWait = state.liveWait
    // Without this, time-based copy could lag a live wait change by up to a minute.
    LaunchedEffect(liveWait, loop) { now.value = System.currentTimeMillis() }

    // A check-in ask handed in from outside opens the sheet, then is reported taken.
    LaunchedEffect(checkInAsked, loop) {
        // Keyed on loop too, so an ask that arrives before the loop returns without being reported
        // taken and is retried once a loop appears.
        val wire = checkInAsked ?: return@LaunchedEffect
        val loop = state.loop ?: return@LaunchedEffect
        // If checkIn finds nothing for the wire value, no sheet opens, but the ask is still
        // reported taken, so it is dropped.
        loop.checkIn(wire)?.let { checkingIn.value = it }
        onTookCheckInAsk()
    }

    // A reveal ask handed in from outside plays the reveal, is dropped, or waits for the board.
    LaunchedEffect(revealAsked, loop) {
        val wire = revealAsked ?: return@LaunchedEffect
        // Play sets revealPlayed as well, so the automatic reveal above cannot replace an asked
        // one.
        when (val ask = LoopReveal.asked(wire, state.loop)) {
            is LoopRevealAsk.Play -> {
                revealPlayed.value = true
                reveal.value = ask.reveal
            }
            LoopRevealAsk.Drop -> Unit
            // Returning here skips onTookRevealAsk, so the ask stays pending and the effect reruns
            // on the next loop change.
            LoopRevealAsk.Wait -> return@LaunchedEffect   // keep the ask until the board can answer it
        }
        onTookRevealAsk()
    }

    // Leaving the screen with an ask still pending reports it taken.
    val checkInDone = rememberUpdatedState(onTookCheckInAsk)
    val revealDone = rememberUpdatedState(onTookRevealAsk)
    val asks = rememberUpdatedState(checkInAsked to revealAsked)
    DisposableEffect(Unit) {
        onDispose {
            val (check, shown) = asks.value
            if (check != null) checkInDone.value()
            if (shown != null) revealDone.value()
        }
    }

    // The outer Box lets the sheet and overlay stack over the whole column.
    Box(modifier = Modifier.fillMaxSize()) {
      Column(modifier = Modifier.fillMaxSize().background(Palette.ground)) {
        header()
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                refreshing.value = true
                onAsk()
            },
            modifier = Modifier.fillMaxSize(),
            state = pull,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pull,
                    isRefreshing = refreshing.value,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = Palette.raised,
                    color = Palette.inkMid,
                )
            },
        ) {
            // now, reveal and checkingIn are passed as state holders, not values, so the child
            // shares the same state this screen reads and clears.
            GoalsScreenBoxContent(
                board = board,
                state = state,
                onTurnOn = onTurnOn,
                onRetry = onRetry,
                onMark = onMark,
                onOpenScore = onOpenScore,
                onOpenGoal = onOpenGoal,
                onOpenDays = onOpenDays,
                onOpenReview = onOpenReview,
                onRunLoop = onCommand,
                now = now,
                reveal = reveal,
                checkingIn = checkingIn,
            )
        }
      }
        // Drawn over the whole column, header included.
        checkingIn.value?.let { ask ->
            CheckInSheet(ask, onCommand) { checkingIn.value = null }
        }
        // Dismissing stores the reveal's date through RevealSeen.set before closing. Later
        // LoopReveal.of calls receive that stored value.
        reveal.value?.let { rv ->
            RevealOverlay(rv) {
                RevealSeen.set(context, rv.date)
                reveal.value = null
            }
        }
      }
    }

/** Shown while the loop is off: one centered item for the phase, with its turn-on and retry
 *  actions. */
@Composable
fun LoopOffState(
    phase: LoopPhase,
    state: GoalsSession.State,
    onTurnOn: () -> Unit,
    onRetry: () -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // LoopOffItemContent returns a function, which is invoked here with the lazy item scope.
        item { LoopOffItemContent(phase, state, onTurnOn, onRetry)(this) }
    }
}

/** The board top to bottom: scores, then goals, then the review and the days row.
 *  Pull-to-refresh lives one level up, in [GoalsScreen]. */
@Composable
internal fun BoardList(
    board: GoalsBoard,
    state: GoalsSession.State,
    now: Long,
    isLive: Boolean,
    onMark: (LoopTodayMove) -> Unit,
    onOpenScore: (LoopScoreName) -> Unit,
    onOpenGoal: (String) -> Unit,
    onOpenDays: () -> Unit,
    onOpenReview: (String) -> Unit,
    onCheckInAsk: (LoopCheckInAsk) -> Unit,
    onCommand: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
) {
    // Fixed keys "scores", "review" and "days", and "goal:" plus an id for goals, keep item state
    // across refreshes. The prefix keeps goal keys apart from the fixed ones. Lazy keys must be
    // unique, so goal ids must not repeat within standings.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        board.scores?.let { s ->
            item(key = "scores") { ScoresTop(s, state, now, isLive, onMark, onOpenScore, onCheckInAsk, onCommand) }
        }
        items(board.standings, key = { "goal:${it.id}" }) { standing ->
            GoalRow(standing, onOpenGoal)
        }
        board.review?.let { rv -> item(key = "review") { BoardReviewGroup(rv, onOpenReview) } }
        // The days row appears only when the board's showsLoopRow flag is set.
        if (board.showsLoopRow) item(key = "days") { BoardDaysRowGroup(board, onOpenDays) }
    }
}

/** The score view's top block: the bottleneck, today's ring and moves (or the badges), the wait so
 *  far, the score tiles and the floor line. */
@Composable
internal fun ScoresTop(
    scores: LoopScores,
    state: GoalsSession.State,
    now: Long,
    isLive: Boolean,
    onMark: (LoopTodayMove) -> Unit,
    onOpenScore: (LoopScoreName) -> Unit,
    onCheckInAsk: (LoopCheckInAsk) -> Unit,
    onCommand: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
) {
    // A board that needs a goal shows only the empty state and skips the bottleneck, ring, tiles
    // and floor.
    if (scores.top == LoopScores.Top.NeedsGoal) {
        EmptyState(Icons.Outlined.Flag, R.string.goals_needs_goal)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        BottleneckTop(scores, onCommand)

        // Badges from the live loop win; the scores' own badges are the fallback.
        val badges = state.loop?.badges ?: scores.badges
        // Tonight's check-in, judged at the hour of `now`.
        val checkIn = state.loop?.let {
            // The hour is 0 to 23 in the device zone. With now at 21:30 local time the hour is 21,
            // and it is recomputed as now ticks each minute.
            it.tonightsCheckIn(Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).hour)
        }
        // Marks are stored as "day|move"; only those for today's date count.
        val today = scores.today?.let { t ->
            val day = t.date ?: scores.date ?: ""
            val markedForDay = state.marked.mapNotNull { e ->
                e.split("|", limit = 2).takeIf { it.size == 2 && it[0] == day }?.get(1)
            }.toSet()
            // A null marking, or one with no moves, makes today null and selects the badges branch
            // below.
            t.marking(markedForDay)?.takeIf { it.moves.isNotEmpty() }
        }
        if (today != null) {
            RingBlock(today, badges, isLive)
            SoFarBlock(scores, state.liveWait, now)
            // The check-in action is passed only when tonight has an ask; otherwise MoveRows gets
            // null.
            MoveRows(today, scores, state.markFailed, onMark, checkIn?.let { ask -> { onCheckInAsk(ask) } })
        } else {
            if (badges.isNotEmpty()) Box(Modifier.padding(vertical = 8.dp)) { BadgeLines(badges) }
            SoFarBlock(scores, state.liveWait, now)
        }
        ScoreTiles(scores, scores.shownScores, onOpenScore)
        scores.floor?.let { f -> FloorLine(f) }
    }
}

@Composable
private fun FloorLine(floor: LoopScoreFloor) {
    // A title from the floor overrides the kind's name. Other and Unknown share one string.
    val name = floor.title ?: stringResource(
        when (floor.kind) {
            LoopFloorKind.Sleep -> R.string.floor_sleep
            LoopFloorKind.Runway -> R.string.floor_runway
            LoopFloorKind.Health -> R.string.floor_health
            LoopFloorKind.People -> R.string.floor_people
            LoopFloorKind.Reputation -> R.string.floor_reputation
            LoopFloorKind.Law -> R.string.floor_law
            LoopFloorKind.Other, LoopFloorKind.Unknown -> R.string.floor_other
        },
    )
    // A warning switches to the two-argument format that appends it after the name.
    val line = when (val w = floor.warning) {
        null -> stringResource(R.string.goals_floor, name)
        else -> stringResource(R.string.goals_floor_warned, name, w)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            // Read as one line by screen readers.
            .semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon has no description because the merged text line already carries the meaning.
        Icon(floorGlyph(floor.kind), contentDescription = null, modifier = Modifier.size(17.dp), tint = Palette.inkMid)
        Spacer(Modifier.width(12.dp))
        Text(text = line, color = Palette.ink, fontSize = 14.sp)
    }
}

/** One goal's card: its title and value, a chevron when it opens, and its bottlenecks below. */
@Composable
internal fun GoalStandingCard(standing: GoalStanding, onOpen: (() -> Unit)?, detail: String?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .padding(vertical = 8.dp),
    ) {
        // Only an openable card gets the tap modifier, tagged "goals.goal_standing_card" with
        // ControlKind.GO and detail as its item.
        val tap = if (onOpen != null) {
            Modifier.tapClickable(
                "goals.goal_standing_card",
                ControlKind.GO,
                item = detail,
                role = Role.Button,
                onClick = onOpen,
            )
        } else {
            Modifier
        }
        // The tap modifier comes before heightIn and padding, so the touch area covers the whole
        // padded row, at least 44dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(tap)
                .heightIn(min = 44.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .semantics(mergeDescendants = true) { },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SymbolSquare(Icons.Outlined.Flag)
            // The title takes the remaining width with weight 1f, so the value and chevron keep
            // their natural size.
            Text(
                text = standing.title,
                modifier = Modifier.weight(1f),
                color = Palette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
            )
            // The value line appears only when value() returns non-null. It is capped at one line
            // with an ellipsis.
            standing.value()?.let { v ->
                Text(
                    text = v,
                    color = Palette.inkMid,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (onOpen != null) {
                // The chevron is decorative; the row's Button role marks it as openable.
                Icon(Glyph.chevron, contentDescription = null, modifier = Modifier.size(20.dp), tint = Palette.inkDim)
            }
        }
        // Bottleneck rows sit outside the tappable row, so tapping them does not open the goal.
        standing.bottlenecks.forEach { b -> GoalBottleneckRow(b) }
    }
}

/** A glyph centered in a 28dp square, tinted ink. */
@Composable
fun SymbolSquare(glyph: ImageVector) {
    // The 22dp glyph inside a 28dp box leaves a small even margin on every side.
    Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
        Icon(glyph, contentDescription = null, modifier = Modifier.size(22.dp), tint = Palette.ink)
    }
}

/** One bottleneck under a goal: its rank, its title and today's move. */
@Composable
private fun GoalBottleneckRow(b: LoopBottleneck) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp, vertical = 4.dp)
            // Read as one item by screen readers.
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 29dp width keeps titles lined up across rows, and a missing rank shows as
        // blank in that space.
        Text(
            text = b.rankLine.orEmpty(),
            modifier = Modifier.width(29.dp),
            color = Palette.inkMid,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = b.title,
                color = Palette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            // The "today's move" line is drawn only when the bottleneck has a move.
            b.move?.let { m ->
                Text(
                    text = stringResource(R.string.goals_today_move, m),
                    color = Palette.inkMid,
                    fontSize = 14.sp,
                )
            }
        }
    }
}
