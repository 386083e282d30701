/*
 * Composable lambda object with no receiver that renders the new-list title in the headline style
 * and the ink color.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal object NewListHeadline : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Text(
      text = stringResource(R.string.crm_new_list),
      style = RelayType.headline,
      color = Palette.ink,
    )
  }
}
