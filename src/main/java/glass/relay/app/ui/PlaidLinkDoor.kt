package glass.relay.app.ui

import androidx.compose.runtime.Composable

/**
 * The door out to the Plaid Link sheet.
 */
fun interface PlaidLinkDoor {
    /**
     * The Boolean lets callers tell whether the sheet opened.
     */
    fun open(token: String): Boolean
}

/**
 * Remember a Plaid Link launcher inside composition, reporting to
 * [onResult] when Link finishes. This build has no launcher, so it
 * always returns null.
 */
@Composable
fun rememberPlaidLinkDoor(onResult: (PlaidLinkResult) -> Unit): PlaidLinkDoor? = null
