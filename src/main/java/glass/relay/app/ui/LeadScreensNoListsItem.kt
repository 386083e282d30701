/*
 * Composable lambda object for a lazy list item that shows the no-lists empty state by passing a
 * list icon and message to EmptyItem.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.runtime.Composable
import glass.relay.app.R

internal object LeadScreensNoListsItem : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    // The auto-mirrored icon flips in right-to-left layouts.
    item.EmptyItem(Icons.AutoMirrored.Outlined.List, R.string.crm_no_lists)
  }
}
