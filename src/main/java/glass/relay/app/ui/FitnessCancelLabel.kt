/*
 * Renders the same fitness_cancel string as FitnessCancelDialogLabel, so a change to that resource
 * changes both labels together.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

@Composable
internal fun RowScope.FitnessCancelLabel() = Text(stringResource(R.string.fitness_cancel))
