package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.bridge.goals.LoopDay
import java.util.Locale

/** Yesterday's core as a single day-card: priority → result → energy → sleep → blocker.
 *  Absent fields just don't render. */

private enum class TaskState { NONE, DOING, DONE }

/** Collapsed bubble cap — a fixed height, not a content measure. */
private val COACH_CARD_HEIGHT = 240.dp

/** Full-width surface group with horizontal padding around [content]. */
@Composable
internal fun DaysGroup(content: @Composable () -> Unit) {
    // Only horizontal padding is applied here. Vertical spacing is left to [content].
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/** "Yesterday" card — a plain surface day-card with no tint color. */
@Composable
internal fun DayCard(day: LoopDay) {
    // spacedBy adds 12dp only between children that are actually emitted, so a missing priority or
    // blocker leaves no empty gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Outlined.TaskAlt,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Palette.inkMid,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.loop_yesterday),
                color = Palette.inkMid,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // A null priority or blocker drops its line entirely. The result, energy and sleep lines
        // always render, falling back to "—".
        day.priority?.let {
            Text(
                text = it,
                color = Palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        CardLine(stringResource(R.string.loop_result), outcomeWord(day.outcome))
        CardLine(stringResource(R.string.loop_energy), energyText(day))
        CardLine(stringResource(R.string.loop_sleep), sleepText(day))
        day.blocker?.let {
            Text(
                text = it,
                color = Palette.inkMid,
                fontSize = 16.sp,
            )
        }
    }
}

/** The chat bubble's canvas: full width, clipped to [cornerRadius], on the surface color. */
private fun Modifier.bubbleCanvas(cornerRadius: Dp) = this
    .fillMaxWidth()
    .clip(RoundedCornerShape(cornerRadius))
    .background(Palette.surface)

/**
 * This exhaustive when has no else branch, so a new AiMessageType does not compile until it is
 * given an eyebrow here. PLANNING and PLANNING_DRAFT share the same one.
 */
private fun eyebrowFor(type: AiMessageType): Int = when (type) {
    AiMessageType.PLANNING -> R.string.start_goal
    AiMessageType.PLANNING_DRAFT -> R.string.start_goal
    AiMessageType.REASONING -> R.string.start_coach
    AiMessageType.CONTEXTUAL -> R.string.chat_eyebrow_contextual
    AiMessageType.COACHING -> R.string.chat_eyebrow_coaching
    AiMessageType.BREAKDOWN -> R.string.chat_eyebrow_breakdown
    AiMessageType.SUBTASK_BREAKDOWN -> R.string.chat_eyebrow_subtask_breakdown
    AiMessageType.PRIORITY_SUGGESTION -> R.string.chat_eyebrow_priority_suggestion
}

/** One labelled fact in the yesterday card: the label in [Palette.inkFaint], the value in
 *  [Palette.ink].
 */
@Composable
private fun CardLine(label: String, value: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = label, color = Palette.inkFaint, fontSize = 14.sp)
        // The weighted spacer pushes the value to the right edge. With spacedBy(8.dp) on both
        // sides of it, label and value stay at least 16dp apart.
        Spacer(Modifier.weight(1f))
        Text(
            text = value,
            color = Palette.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun outcomeWord(outcome: glass.relay.bridge.goals.LoopOutcome): String = when (outcome) {
    glass.relay.bridge.goals.LoopOutcome.DONE -> stringResource(R.string.loop_day_done)
    glass.relay.bridge.goals.LoopOutcome.PARTIAL -> stringResource(R.string.loop_day_partial)
    glass.relay.bridge.goals.LoopOutcome.MISSED -> stringResource(R.string.loop_day_missed)
}

@Composable
private fun energyText(day: LoopDay): String =
    // Energy as a rating out of five.
    day.energy?.let { "$it/5" } ?: "—"

@Composable
private fun sleepText(day: LoopDay): String =
    day.sleepHours?.let {
        // Locale.ROOT keeps the decimal point whatever the device locale, so a sleepHours of 7 is
        // always shown as "7.0", never "7,0".
        stringResource(R.string.loop_sleep_h, String.format(Locale.ROOT, "%.1f", it))
    } ?: "—"
