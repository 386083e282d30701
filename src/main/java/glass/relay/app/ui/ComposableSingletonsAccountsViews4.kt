/*
 * Holds one reusable RowScope label showing the not-now string in inkMid body text; as an object
 * property, the lambda is created once and shared by every caller.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal object ComposableSingletonsAccountsViews4 {
    internal val lambda_547165202: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accounts_not_now),
            color = Palette.inkMid,
            style = RelayType.body,
        )
    }
}
