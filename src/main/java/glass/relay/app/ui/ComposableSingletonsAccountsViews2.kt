/*
 * Provides a fixed 20 dp right-arrow icon tinted inkDim, held as one shared composable lambda that
 * takes no layout scope.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAccountsViews2 {
    /**
     * With contentDescription null, accessibility services skip the icon, and the auto-mirrored
     * vector flips to point left in right-to-left layouts.
     */
    internal val lambda_1480095410: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Palette.inkDim,
        )
    }
}
