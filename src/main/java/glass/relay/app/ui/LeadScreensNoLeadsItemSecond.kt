/*
 * Composable lambda object for a lazy list item that shows the no-leads empty state through
 * EmptyItem on the item scope.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.runtime.Composable
import glass.relay.app.R

internal object LeadScreensNoLeadsItemSecond : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    // Same icon and string as LeadScreensNoLeadsItem, so both items render identically.
    item.EmptyItem(Icons.Outlined.ViewColumn, R.string.crm_no_leads)
  }
}
