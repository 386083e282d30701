/*
 * Keeps a RowScope text lambda that fits a Material button's content slot, showing people_cancel
 * in Palette.inkMid with RelayType.button styling.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal val CancelButtonLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.people_cancel), color = Palette.inkMid, style = RelayType.button) }
