package glass.relay.app.ui

import androidx.compose.runtime.Composable

/**
 * Remember a Plaid Link launcher inside composition, reporting to
 * [onResult] when Link finishes. This build has no launcher, so it
 * always returns null.
 */
@Composable
fun rememberPlaidLinkDoor(onResult: (PlaidLinkResult) -> Unit): PlaidLinkDoor? = null
