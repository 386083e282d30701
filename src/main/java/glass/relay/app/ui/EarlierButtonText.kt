/*
 * Composable lambda object that renders the earlier label as button-styled text, for use in the
 * RowScope content slot of a button.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal object EarlierButtonText : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(
    TrackedTextButton: RowScope,
  ) {
    // Uses the full ink color, not inkMid.
    Text(
      text = stringResource(R.string.crm_earlier),
      style = RelayType.button,
      color = Palette.ink,
    )
  }
}
