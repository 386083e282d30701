/*
 * Shows the localized meet_done label in the ink color and button type style, for placement inside
 * a row.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

@Composable
fun RowScope.MeetConnectDoneText() {
    Text(stringResource(R.string.meet_done), color = Palette.ink, style = RelayType.button)
}
