/*
 * Draws the given text in one LineRow beside the outlined badge icon.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.runtime.Composable

@Composable internal fun TaxBadgeRow(text: String) =
    LineRow(Icons.Outlined.Badge, text)
