/*
 * Shows the connector directory's catalog note as one dimmed, indented text line inside a lazy
 * list item, taking its text from the current directory state.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import glass.relay.bridge.accounts.ConnectorDirectory

/** The directory's note on the connector catalog, as one quiet line. */
class CatalogNoteItem(val directory: State<ConnectorDirectory>) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading directory.value during composition subscribes this item to the State, so a new
        // directory recomposes the line with its updated note.
        Text(
            text = directory.value.catalogNote,
            modifier = Modifier.padding(start = 8.dp),
            style = RelayType.body,
            color = Palette.inkMid,
        )
    }
}
