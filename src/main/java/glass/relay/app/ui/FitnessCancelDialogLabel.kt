/*
 * Renders the fitness_cancel string as Text, and the RowScope receiver restricts calls to row
 * content such as button labels.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

@Composable
internal fun RowScope.FitnessCancelDialogLabel() =
    Text(stringResource(R.string.fitness_cancel))
