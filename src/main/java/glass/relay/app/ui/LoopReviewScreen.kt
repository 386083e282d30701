/*
 * Renders one week's loop review as a scrolling list and supplies the small text rows, cards and
 * enum-to-word mappings that the review's items share. The screen reads the week's review from the
 * session state, keeps the last one it showed, and lays out a header and then a heading and body
 * for each section, in the order the review lists them. Answer and failure maps for each card are
 * remembered at screen level. They are passed with onRun to the verdict and proposal cards, along
 * with a flag saying whether the shown review is the newest one. The mapping functions are
 * composable because they resolve string resources; for Unknown values they return null or a dash.
 */
package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopExperimentDecision
import glass.relay.bridge.goals.LoopExperimentState
import glass.relay.bridge.goals.LoopFigure
import glass.relay.bridge.goals.LoopFigureKind
import glass.relay.bridge.goals.LoopFloorState
import glass.relay.bridge.goals.LoopNumberLabel
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopReview
import glass.relay.bridge.goals.LoopReviewSection
import glass.relay.bridge.goals.LoopVerdict
import glass.relay.bridge.goals.latestReview
import glass.relay.bridge.goals.review
import java.util.Locale

val ReviewGlyph: ImageVector = Icons.Outlined.Newspaper

/**
 * The weekly review.
 */
@Composable
fun LoopReviewScreen(
    week: String,
    state: GoalsSession.State,
    onAsk: () -> Unit,
    onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    // System back goes to onBack instead of the default handler.
    BackHandler(onBack = onBack)
    // Keyed on Unit, so onAsk runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { onAsk() }
    // Keep the last review on screen while the next one loads.
    val held = remember { mutableStateOf<LoopReview?>(null) }
    // When loop is null, current is null too, and the screen falls back to the held review.
    val loop = state.loop
    val current = loop?.review(week)
    // Only a non-null review that differs from the held one replaces it, so a null during loading
    // never clears what is on screen.
    if (current != null && current != held.value) held.value = current
    // Null only until the first review for this week has arrived; until then the list area stays
    // empty.
    val shown = current ?: held.value
    // Text state typed on the proposal and verdict cards, per card.
    val answered = remember { mutableStateMapOf<String, LoopCardDecision>() }
    // These maps are keyed by card and survive recomposition. They live only while this screen
    // stays composed and are lost when it leaves.
    val proposalFaults = remember { mutableStateMapOf<String, LoopResult.Failure>() }
    val overruled = remember { mutableStateMapOf<String, Boolean>() }
    val verdictFaults = remember { mutableStateMapOf<String, LoopResult.Failure>() }
    // Only the newest review is current.
    val reviewIsCurrent = shown != null && loop?.latestReview?.id == shown.id
    // The first locale in the configuration list is used, with the JVM default when that entry is
    // null. The resulting locale is passed down for formatting.
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.review_title), onBack)
        if (shown == null) {
            // Keeps the layout filling the space under the bar while no review is available.
            Box(Modifier.fillMaxSize())
        } else {
            // One ordered list; the section order comes from the review.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                item(key = "head") { ReviewHead(shown, locale) }
                // Lazy item keys must be unique, so each section can appear at most once in
                // sections; a repeated section would repeat its keys.
                shown.sections.forEach { section ->
                    item(key = "h:${section.name}") { ReviewHeading(sectionTitle(section)) }
                    when (section) {
                        LoopReviewSection.Wins -> item(key = "wins") { with(ReviewWinsItem(shown, locale)) { Render() } }
                        LoopReviewSection.Floors -> item(key = "floors") { with(ReviewNotesItem(shown)) { Render() } }
                        // Keys use the list position, so a card's remembered item state follows
                        // its index, not its content, when the list changes.
                        LoopReviewSection.Verdicts -> itemsIndexed(shown.verdicts, key = { index, _ -> "verdict:$index" }) { index, block ->
                            ReviewCard { VerdictContent(block, locale, reviewIsCurrent, loop, overruled, verdictFaults, onRun)() }
                        }
                        // These builders take the lazy item scope as their argument.
                        LoopReviewSection.Coaching -> item(key = "coaching") { CoachingItem(shown)(this) }
                        LoopReviewSection.Noticed -> item(key = "noticed") { NoticedItems(shown)(this) }
                        LoopReviewSection.Growth -> item(key = "growth") { GrowthItem(shown)(this) }
                        LoopReviewSection.Proposals -> itemsIndexed(shown.proposals, key = { index, _ -> "proposal:$index" }) { index, block ->
                            ReviewCard { ProposalCardContent(block, locale, loop, answered, reviewIsCurrent, proposalFaults, shown, onRun)() }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ReviewCard(content: @Composable () -> Unit) {
    // The background is applied before the padding, so the rounded 24dp surface also covers the
    // 16dp inset, and child rows sit 8dp apart.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

@Composable
internal fun ReviewHeading(text: String) {
    Text(text, color = Palette.inkMid, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun Finding(text: String) {
    Text(text, color = Palette.ink, fontSize = 16.sp)
}

@Composable
private fun Note(text: String) {
    Text(text, color = Palette.inkMid, fontSize = 14.sp)
}

@Composable
internal fun Rule() {
    // The spacer is square, so it adds 8dp of gap in a column or in a row.
    Spacer(Modifier.size(8.dp))
}

@Composable
internal fun Fact(label: String, value: String) {
    // The label is drawn above the value, with the label smaller and dimmer.
    Column {
        Text(label, color = Palette.inkMid, fontSize = 14.sp)
        Text(value, color = Palette.ink, fontSize = 16.sp)
    }
}

@Composable
internal fun StateLine(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The null description leaves the icon out of accessibility output; the text alone carries
        // the meaning.
        Icon(icon, null, Modifier.size(16.dp), tint = Palette.inkMid)
        Spacer(Modifier.width(8.dp))
        // Only the first character is upper-cased, so "kept" shows as "Kept" and the rest stays as
        // given.
        Text(
            text.replaceFirstChar { it.uppercase() },
            color = Palette.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun FigureRow(figure: LoopFigure) {
    Column {
        Row(Modifier.fillMaxWidth()) {
            // The weight gives the title all width the value does not need, which pushes the value
            // to the row's end.
            Text(figureTitle(figure.kind), Modifier.weight(1f), color = Palette.inkMid, fontSize = 16.sp)
            Text(figureText(figure), color = Palette.ink, fontSize = 16.sp)
        }
        // The reason and source lines are added only when present, so a bare figure takes a single
        // row.
        figure.reason?.let { Text(it, color = Palette.inkMid, fontSize = 14.sp) }
        figure.amount?.source?.let {
            Text(stringResource(R.string.review_source, it), color = Palette.inkMid, fontSize = 14.sp)
        }
    }
}

@Composable
fun figureText(figure: LoopFigure): String {
    // A missing figure shows a dash. A figure without a label shows the raw value, so "12" with no
    // label stays "12". With a label such as Measured, "12" and the measured word fill the
    // loop_figure_label format.
    val value = figure.figure ?: return "—"
    val label = figure.label ?: return value
    return stringResource(R.string.loop_figure_label, value, numberLabel(label))
}

@Composable
fun numberLabel(l: LoopNumberLabel): String = when (l) {
    LoopNumberLabel.Measured -> stringResource(R.string.number_measured)
    LoopNumberLabel.Estimated -> stringResource(R.string.number_estimated)
    LoopNumberLabel.Guessed -> stringResource(R.string.number_guessed)
    LoopNumberLabel.Said -> stringResource(R.string.number_said)
    // Unknown gets a dash rather than a resource word.
    LoopNumberLabel.Unknown -> "—"
}

@Composable
fun figureTitle(kind: LoopFigureKind): String = stringResource(
    when (kind) {
        LoopFigureKind.Now -> R.string.figure_now
        LoopFigureKind.BestPractice -> R.string.figure_best_practice
        LoopFigureKind.Floor -> R.string.figure_floor
        LoopFigureKind.IdiotIndex -> R.string.figure_idiot_index
        LoopFigureKind.Saves -> R.string.figure_saves
        LoopFigureKind.Baseline -> R.string.figure_baseline
        LoopFigureKind.ThisWeek -> R.string.figure_this_week
        LoopFigureKind.GoalPace -> R.string.figure_goal_pace
        LoopFigureKind.Result -> R.string.figure_result
        LoopFigureKind.Counter -> R.string.figure_counter
    }
)

@Composable
internal fun sectionTitle(section: LoopReviewSection): String = stringResource(
    when (section) {
        LoopReviewSection.Wins -> R.string.review_wins
        LoopReviewSection.Floors -> R.string.review_floors
        LoopReviewSection.Verdicts -> R.string.review_experiments
        LoopReviewSection.Coaching -> R.string.review_coaching
        LoopReviewSection.Noticed -> R.string.review_noticed
        LoopReviewSection.Growth -> R.string.review_growth
        LoopReviewSection.Proposals -> R.string.review_next_week
    }
)

/** The word for a floor's state; an unknown state keeps [fallback]. */
@Composable
internal fun floorWord(state: LoopFloorState, fallback: String?): String? = when (state) {
    LoopFloorState.Held -> stringResource(R.string.floor_held)
    LoopFloorState.Close -> stringResource(R.string.floor_close)
    LoopFloorState.Bent -> stringResource(R.string.floor_bent)
    LoopFloorState.Crossed -> stringResource(R.string.floor_crossed)
    // Unknown returns the caller's fallback unchanged, which can itself be null, so the result is
    // nullable.
    LoopFloorState.Unknown -> fallback
}

@Composable
internal fun verdictLabel(verdict: LoopVerdict?): Pair<ImageVector, String>? = when (verdict) {
    LoopVerdict.Keep -> Icons.Outlined.CheckCircle to stringResource(R.string.verdict_keep)
    LoopVerdict.Revert -> Icons.Outlined.RemoveCircleOutline to stringResource(R.string.verdict_undo)
    // Continue uses the same icon as a running experiment and the too-soon word.
    LoopVerdict.Continue -> Icons.Outlined.Autorenew to stringResource(R.string.verdict_too_soon)
    else -> null
}

@Composable
fun experimentLabel(s: LoopExperimentState): Pair<ImageVector, String>? = when (s) {
    LoopExperimentState.Proposed -> Icons.Outlined.HourglassEmpty to stringResource(R.string.experiment_proposed)
    LoopExperimentState.Running -> Icons.Outlined.Autorenew to stringResource(R.string.experiment_running)
    LoopExperimentState.Kept -> Icons.Outlined.CheckCircle to stringResource(R.string.experiment_kept)
    LoopExperimentState.Reverted -> Icons.Outlined.RemoveCircleOutline to stringResource(R.string.experiment_undone)
    LoopExperimentState.Stopped -> Icons.Outlined.StopCircle to stringResource(R.string.experiment_stopped)
    LoopExperimentState.Dismissed -> Icons.Outlined.RemoveCircleOutline to stringResource(R.string.experiment_not_tried)
    LoopExperimentState.Unknown -> null
}

@Composable
fun experimentAnswer(d: LoopExperimentDecision): String = stringResource(
    when (d) {
        LoopExperimentDecision.Start -> R.string.experiment_start
        LoopExperimentDecision.Stop -> R.string.experiment_stop_it
        LoopExperimentDecision.Keep -> R.string.experiment_keep_it
        LoopExperimentDecision.Revert -> R.string.experiment_undo_it
        LoopExperimentDecision.Dismiss -> R.string.not_now_loop
    }
)

@Composable
fun decisionAnswer(d: LoopCardDecision): String = when (d) {
    LoopCardDecision.Accepted -> stringResource(R.string.decision_accept)
    LoopCardDecision.Refused -> stringResource(R.string.decision_refuse)
    LoopCardDecision.Unknown -> "—"
}

@Composable
fun decidedLabel(d: LoopCardDecision): Pair<ImageVector, String>? = when (d) {
    LoopCardDecision.Accepted -> Icons.Outlined.CheckCircle to stringResource(R.string.decision_accepted)
    LoopCardDecision.Refused -> Icons.Outlined.RemoveCircleOutline to stringResource(R.string.decision_refused)
    LoopCardDecision.Unknown -> null
}
