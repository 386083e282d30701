/*
 * Renders the stored confirm string as one Text inside a row scope.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ConfirmTextContent(val confirm: String) {
    @Composable
    fun RowScope.Content() {
        Text(confirm)
    }
}
