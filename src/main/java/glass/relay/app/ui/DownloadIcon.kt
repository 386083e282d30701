/*
 * Draws the outlined download icon in a caller-chosen colour, with no content description, so
 * accessibility services treat it as decorative.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class DownloadIcon(private val ink: Color) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Outlined.Download,
            contentDescription = null,
            tint = ink,
        )
    }
}
