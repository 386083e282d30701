/*
 * Picks the outlined notification icon from the quiet flag, always tinted with the palette ink.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Icon of the quiet toggle, following the same branch as QuietLabel.
internal class QuietIcon(private val quiet: Boolean) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (quiet) Icons.Outlined.NotificationsActive else Icons.Outlined.NotificationsOff,
            contentDescription = null,
            tint = Palette.ink,
        )
    }
}
