package glass.relay.app.ui

import androidx.compose.runtime.Composable

/**
 * State and actions of the contacts import: [start] begins it, [choose] changes the
 * choice, and [Dialogs] renders the dialogs that go with it.
 */
class ContactsImport(
    private val begin: () -> Unit,
    private val change: () -> Unit,
    val chosen: Boolean,
    val line: String?,
    val failed: Boolean,
    val Dialogs: @Composable () -> Unit,
) {
    /**
     * Both actions only forward to the lambdas given at construction; every field here is fixed.
     */
    fun start() {
        begin()
    }

    fun choose() {
        change()
    }
}
