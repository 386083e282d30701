/*
 * Renders the glasses_update_install string as Text and takes no parameters, so callers cannot
 * change its text or styling.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

@Composable
internal fun RowScope.GlassesUpdateInstallLabel() =
    Text(stringResource(R.string.glasses_update_install))
