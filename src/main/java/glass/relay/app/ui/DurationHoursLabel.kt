package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R

/**
 * Label for an hour count, or a dash when there is none.
 */
@Composable
internal fun DurationHoursLabel(hours: Int?): String =
    if (hours == null) "\u2014" else stringResource(R.string.duration_h, hours)
