/*
 * Renders the fitness_find_video string as Text, which stringResource resolves for the current
 * configuration during composition.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

@Composable
internal fun RowScope.FitnessFindVideoLabel() = Text(stringResource(R.string.fitness_find_video))
