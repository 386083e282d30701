/*
 * Composable lambda object for a lazy list item that shows the not-connected message through
 * EmptyItem on the item scope.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.runtime.Composable
import glass.relay.app.R

// region class NotConnectedItem

internal object NotConnectedItem : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    // Reuses the column icon from the no-leads items and pairs it with the not-connected string.
    item.EmptyItem(Icons.Outlined.ViewColumn, R.string.ask_not_connected)
  }
}

// endregion
