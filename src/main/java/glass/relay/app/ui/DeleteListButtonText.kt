/*
 * Composable lambda object that renders the delete-list label as button-styled text, so it can
 * fill the RowScope content slot of a button.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

// region class DeleteListButtonText

internal object DeleteListButtonText : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(
    TrackedTextButton: RowScope,
  ) {
    // Drawn in inkMid rather than ink, which keeps this label muted.
    Text(
      text = stringResource(R.string.crm_delete_list),
      style = RelayType.button,
      color = Palette.inkMid,
    )
  }
}

// endregion
