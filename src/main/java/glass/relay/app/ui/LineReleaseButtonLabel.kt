/*
 * Keeps a RowScope label lambda that fits a button's content slot, rendering line_release text in
 * Palette.ink with RelayType.button styling.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal val LineReleaseButtonLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.line_release), color = Palette.ink, style = RelayType.button) }
