package glass.relay.app.ui

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

@Suppress("FunctionName")
@Composable
private fun LazyItemScope.ShelfChipsItem(
    query: String,
    shelf: MutableState<Shelf>,
    prefs: SharedPreferences,
) {
    // Chips sit 8 dp apart and line up along the row's top.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        ShelfChip(
            icon = Icons.Outlined.RadioButtonUnchecked,
            label = stringResource(R.string.notes_shelf_todo),
            current = shelf.value == Shelf.TODO && query.isEmpty(),
            what = "notes.shelf.todo",
            kind = ControlKind.SET,
            onTap = { choose(prefs, shelf, Shelf.TODO) },
        )
        ShelfChip(
            icon = Icons.Outlined.Description,
            label = stringResource(R.string.notes_shelf_notes),
            current = shelf.value == Shelf.NOTES && query.isEmpty(),
            what = "notes.shelf.notes",
            kind = ControlKind.SET,
            onTap = { choose(prefs, shelf, Shelf.NOTES) },
        )
    }
}
