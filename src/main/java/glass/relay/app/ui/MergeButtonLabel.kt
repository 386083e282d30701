/*
 * Keeps a RowScope label lambda for a button's content slot that renders people_merge_do in
 * Palette.ink using RelayType.button styling.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal val MergeButtonLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.people_merge_do), color = Palette.ink, style = RelayType.button) }
