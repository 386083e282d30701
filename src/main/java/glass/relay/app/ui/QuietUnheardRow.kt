/*
 * Shows one row that reads the quiet-unheard line and the turn-off label from string resources,
 * speaks the line through the host View's accessibility announcement, and lays out an icon, the
 * line and a pill-shaped turn-off button. A tap on the button goes through tapClickable with the
 * caller's id and ControlKind.CONSENT, plays a clock-tick haptic, and then calls onTurnOff.
 */
package glass.relay.app.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

/**
 * Row showing the quiet-unheard line, announced once for accessibility, with a button that
 * calls [onTurnOff].
 */
@Composable
fun QuietUnheardRow(id: String, onTurnOff: () -> Unit, modifier: Modifier = Modifier) {
  val view: View = LocalView.current
  val line = stringResource(R.string.quiet_unheard_line)
  val turnOffLabel = stringResource(R.string.quiet_unheard_turn_off_label)

  // Keyed on Unit, the announcement runs once each time the row enters composition, not on
  // recomposition, so a changed line is not announced again while the row stays shown.
  LaunchedEffect(Unit) { view.announceForAccessibility(line) }

  Row(
    modifier =
      modifier.fillMaxWidth().heightIn(min = 44.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A null description makes the icon decorative, so screen readers get the meaning from the
    // text alone.
    Icon(
      imageVector = Glyph.quiet,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = Palette.inkMid,
    )
    // Weight 1f gives the text all width left after the icon and button, so the button keeps its
    // natural width and the text wraps instead.
    Text(
      text = line,
      modifier = Modifier.weight(1f),
      style = RelayType.body,
      color = Palette.inkMid,
    )
    // The outer box sets a touch target at least 44dp tall around the 36dp visible pill, and its
    // semantics give screen readers the turn-off label.
    Box(
      modifier =
        Modifier
          .heightIn(min = 44.dp)
          .clip(CircleShape)
          .tapClickable(
            id,
            ControlKind.CONSENT,
            label = turnOffLabel,
            role = Role.Button,
            onClick = {
              view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
              onTurnOff()
            },
          )
          .semantics { contentDescription = turnOffLabel },
      contentAlignment = Alignment.Center,
    ) {
      Box(
        modifier =
          Modifier
            .heightIn(min = 36.dp)
            .clip(CircleShape)
            .background(Palette.surface)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
      ) {
        // The label stays on one line, so the pill's width is the text width plus 16dp of padding
        // on each side.
        Text(
          text = stringResource(R.string.quiet_unheard_turn_off),
          style = RelayType.button,
          color = Palette.ink,
          softWrap = false,
          maxLines = 1,
        )
      }
    }
  }
}
