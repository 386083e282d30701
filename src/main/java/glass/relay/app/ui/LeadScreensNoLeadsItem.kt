/*
 * Composable lambda object for a lazy list item that shows the no-leads empty state. It passes a
 * column icon and the no-leads string to the EmptyItem extension on the item scope.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.runtime.Composable
import glass.relay.app.R

// region class LeadScreensNoLeadsItem

internal object LeadScreensNoLeadsItem : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    item.EmptyItem(Icons.Outlined.ViewColumn, R.string.crm_no_leads)
  }
}

// endregion
