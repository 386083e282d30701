package glass.relay.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Reserve the header's height at the top of the grid.
 */
@Composable
internal fun HeaderSpacer(headerHeight: Dp) {
    // Only the height is set; the width comes from the enclosing slot.
    Spacer(Modifier.height(headerHeight))
}
