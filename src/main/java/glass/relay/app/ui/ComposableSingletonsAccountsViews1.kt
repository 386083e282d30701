/*
 * Holds one composable label in an object property, so the same lambda instance is reused each
 * time a caller supplies it as RowScope content; with softWrap off and maxLines one, overflowing
 * text is clipped rather than wrapped.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal object ComposableSingletonsAccountsViews1 {
    // Single-line "disconnect" label for a tracked text button.
    internal val lambda_1046899832: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accounts_disconnect),
            color = Palette.inkMid,
            softWrap = false,
            maxLines = 1,
            style = RelayType.meta,
        )
    }
}
