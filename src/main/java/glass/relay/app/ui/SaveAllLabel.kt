/*
 * Shows the photos_save_all string as body text, in full ink when anything is unsaved and dim ink
 * otherwise.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R

@Composable
internal fun SaveAllLabel(anyUnsaved: Boolean) = Text(
    stringResource(R.string.photos_save_all),
    color = if (anyUnsaved) Palette.ink else Palette.inkDim,
    style = RelayType.body,
)
