/*
 * Holds five fixed account-page labels as composable lambdas in object properties, so each
 * instance is built once and reused by whichever page passes it as slot content. Each resolves its
 * text through stringResource during composition, so the wording follows the active locale. The
 * receiver type decides which layout scope may call each lambda.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import glass.relay.app.R

// Shared composable lambdas used by the account pages.
internal object ComposableSingletonsAccountPagesKt {
    /**
     * Drawn in inkMid, whereas the sign-in label below uses ink, so the two button labels differ
     * only in colour.
     */
    internal val lambda_1912170561: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accounts_add_another_cancel),
            color = Palette.inkMid,
            style = RelayType.button,
        )
    }

    internal val lambda_629998275: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accounts_add_another_sign_in),
            color = Palette.ink,
            style = RelayType.button,
        )
    }

    internal val lambda_655975738: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accounts_turn_off),
            color = Palette.inkMid,
            style = RelayType.body.copy(fontWeight = FontWeight.Medium),
        )
    }

    /**
     * The only ColumnScope lambda in this object, so it must be called inside a column; its text
     * passes through unbrokenHyphens before display.
     */
    internal val lambda_931220733: @Composable ColumnScope.() -> Unit = {
        Text(
            text = unbrokenHyphens(stringResource(R.string.accounts_composio_custody)),
            color = Palette.inkMid,
            style = RelayType.body,
        )
    }

    internal val lambda_1938477854: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accounts_allow),
            color = Palette.ink,
            style = RelayType.body.copy(fontWeight = FontWeight.Medium),
        )
    }
}
