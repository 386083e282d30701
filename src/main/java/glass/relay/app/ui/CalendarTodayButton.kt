/*
 * Draws the calendar's zoom toggle followed by a tappable "today" label. The month-or-week flag
 * lives in monthState, which the caller owns, so switching ZoomMenu writes straight back to that
 * shared state. Tapping the label passes the current day string, the first weekday and the
 * selected, week and shown-month states to goToday, which is then left to change them. The tap is
 * reported as "calendar.today" with ControlKind.SET.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind
import java.time.DayOfWeek

/**
 * The zoom toggle followed by a "today" tap target that moves the calendar
 * back to the current day.
 */
@Composable
fun CalendarTodayButton(
    monthState: MutableState<Boolean>,
    selectedState: MutableState<String>,
    today: String,
    weekState: MutableState<String>,
    firstDay: DayOfWeek,
    shownMonthState: MutableState<String>,
) {
    // Delegating through monthState means assigning month writes the caller's MutableState, so the
    // zoom choice outlives recomposition and reaches every other reader of monthState.
    var month by monthState
    ZoomMenu(
        zoomed = month,
        onZoomedChange = { month = it },
    )
    // The modifier order matters: clip comes before tapClickable, so the tap feedback is bounded
    // to a circle. Padding comes after it, so the touch area includes the 8 by 12 dp padding.
    Text(
        stringResource(R.string.day_today),
        style = RelayType.button,
        color = Palette.ink,
        modifier =
            Modifier
                .clip(CircleShape)
                .tapClickable(
                    "calendar.today",
                    kind = ControlKind.SET,
                    role = Role.Button,
                    onClick = {
                        goToday(today, firstDay, selectedState, weekState, shownMonthState)
                    },
                ).padding(horizontal = 8.dp, vertical = 12.dp),
    )
}
