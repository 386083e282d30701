/*
 * Composable lambda object for a lazy list item that renders the waiting label as muted meta text.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R

internal object WaitingText : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    // The uneven padding, 24dp above and 4dp below, puts more space between this label and the
    // items before it than between it and the items after it.
    Text(
      text = stringResource(R.string.crm_waiting),
      modifier = Modifier.padding(
        top = 24.dp,
        bottom = 4.dp,
      ),
      style = RelayType.meta,
      color = Palette.inkMid,
    )
  }
}
