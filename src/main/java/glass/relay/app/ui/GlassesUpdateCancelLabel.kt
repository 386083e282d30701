/*
 * Renders the glasses_update_cancel string as Text, and callers must be in a RowScope, such as a
 * Material 3 Button's content.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

@Composable
internal fun RowScope.GlassesUpdateCancelLabel() =
    Text(stringResource(R.string.glasses_update_cancel))
