/*
 * Composable lambda object that fills a button's RowScope content slot with a small outlined
 * delete icon followed by the discard label. The RowScope places the icon, the spacer and the text
 * side by side in that order, so reordering the calls reorders them on screen.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R

// region class DiscardButtonContent

internal object DiscardButtonContent : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(
    TrackedTextButton: RowScope,
  ) {
    // The icon has no content description, so the text after it is the only label for this
    // content.
    Icon(
      imageVector = Icons.Outlined.Delete,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = Palette.inkMid,
    )
    // A fixed 4dp gap separates the 16dp icon from the label.
    Spacer(
      modifier = Modifier.width(4.dp),
    )
    Text(
      text = stringResource(R.string.crm_discard),
      style = RelayType.button,
      color = Palette.inkMid,
    )
  }
}

// endregion
