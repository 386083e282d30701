package glass.relay.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A permission to show: its name string resource, its glyph and the permissions it asks for.
 */
private data class AskedPermission(
    val name: Int,
    val glyph: ImageVector,
    val asks: List<String>,
)
