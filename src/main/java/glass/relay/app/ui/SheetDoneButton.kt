/*
 * Shows DoneButton, passing onClose through unchanged.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable

@Composable
fun SheetDoneButton(
    onClose: () -> Unit,
) {
    DoneButton(onClose)
}
