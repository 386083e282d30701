package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R

/**
 * Label for a minute count.
 */
@Composable
internal fun DurationMinutesLabel(minutes: Int): String =
    stringResource(R.string.duration_min, minutes)
