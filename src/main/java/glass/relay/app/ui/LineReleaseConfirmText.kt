/*
 * Stores a parameterless composable that renders the line_release_confirm string in Palette.ink
 * using the RelayType.headline style.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal val LineReleaseConfirmText: @Composable () -> Unit = { Text(stringResource(R.string.line_release_confirm), color = Palette.ink, style = RelayType.headline) }
