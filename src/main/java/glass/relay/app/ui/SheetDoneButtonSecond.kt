package glass.relay.app.ui

import androidx.compose.runtime.Composable

@Composable
fun SheetDoneButtonSecond(
    onClose: () -> Unit,
) {
    // Same as SheetDoneButton: onClose goes to DoneButton unchanged.
    DoneButton(onClose)
}
