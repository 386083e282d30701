/*
 * Builds the body of the "Days" group from LoopState in two independent parts: today's priority,
 * then the evening check-in. Every command goes through onRun, and its result is stored in the
 * shared fault state, which is cleared before each forget. The check-in part depends on the hour
 * state, and tapping the check-in row hands the pending ask to checkingIn for the caller to act
 * on.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.LoopCheckInAsk
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopState
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.goals.forget
import glass.relay.bridge.goals.tonightsCheckIn
import glass.relay.bridge.steer.ControlKind

/** "Days" group content: today's priority (or a field to set it), then tonight's check-in ask or the logged check-in. */
@Composable
internal fun DaysGroupContent(
    loop: LoopState,
    onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    fault: MutableState<LoopResult.Failure?>,
    hour: MutableState<Int>,
    checkingIn: MutableState<LoopCheckInAsk?>,
) {
    val day = loop.day
    val priority = day?.priority
    // The day check is redundant at runtime but gives day a smart cast, so the forget lambda can
    // read day.date.
    if (priority != null && day != null) {
        Forgettable(
            "loop.priority",
            "loop.priority.forget",
            onForget = { fault.value = null; onRun(LoopWire.forget("priority", day.date)) { fault.value = it } },
        ) { PriorityRow(priority) }
    } else {
        PriorityField(onRun) { fault.value = it }
    }

    // The ask is computed from the hour held in state. When it is present, it takes precedence
    // over showing an already logged check-in.
    val ask = loop.tonightsCheckIn(hour.value)
    if (ask != null) {
        SettingsRow(
            Icons.Outlined.TaskAlt,
            stringResource(R.string.loop_check_in),
            "loop.check_in",
            ControlKind.GO,
            { checkingIn.value = ask },
            (if (ask.isToday) null else stringResource(R.string.loop_yesterday)),
        )
    } else if (day != null && day.hasCheckIn) {
        Forgettable(
            "loop.checkin",
            "loop.checkin.forget",
            onForget = { fault.value = null; onRun(LoopWire.forget("checkin", day.date)) { fault.value = it } },
        ) { LoopCheckInItem(day)() }
        SettingsRow(Icons.Outlined.Bolt, stringResource(R.string.loop_energy), energyText(day), mono = false)
        SettingsRow(Icons.Outlined.Bedtime, stringResource(R.string.loop_sleep), sleepText(day), mono = false)
    }
}
