/*
 * Holds a reusable RowScope label for the turn-off string in plain ink and body style, unlike the
 * inkMid medium-weight label for the same string in ComposableSingletonsAccountPagesKt.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal object ComposableSingletonsAccountsViews3 {
    internal val lambda_247357354: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accounts_turn_off),
            color = Palette.ink,
            style = RelayType.body,
        )
    }
}
