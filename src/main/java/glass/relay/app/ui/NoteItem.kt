package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The answer's plain-text note, as the table's note strip. */
class NoteItem(private val text: String) {
    @Composable
    fun LazyItemScope.Content() {
        // The note is always shown with operative set to true.
        Note(text, operative = true)
    }
}
