package glass.relay.app.ui

import androidx.compose.runtime.Composable

/**
 * The grid's foot row, filled with whatever content the caller passes as [foot].
 */
@Composable
internal fun FootSlot(foot: @Composable () -> Unit) {
    // Invoked as given; this slot adds no layout of its own.
    foot()
}
