/*
 * Renders the glasses_update_done string as Text, which takes its style and color from the
 * surrounding composition's current text defaults.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

@Composable
internal fun RowScope.GlassesUpdateDoneLabel() = Text(stringResource(R.string.glasses_update_done))
