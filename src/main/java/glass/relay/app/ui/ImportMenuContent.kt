/*
 * Supplies the rows of an import dropdown menu as an extension on ColumnScope, so the caller
 * invokes an instance from inside the menu's column. Every row first sets the shared menu flag to
 * false and then acts: it starts the contacts import, raises the csv flag for the caller to
 * observe, or calls onSettings. The fourth row is shown only while contacts.chosen is true, and it
 * reopens the contacts choice.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.bridge.steer.ControlKind

/**
 * The menu and csv states are owned by the caller; this class only ever writes false to menu and
 * true to csv, so clearing csv is left to whoever reads it.
 */
internal class ImportMenuContent(
    private val contacts: ContactsImport,
    private val onSettings: () -> Unit,
    private val menu: MutableState<Boolean>,
    private val csv: MutableState<Boolean>,
) {
    /**
     * As an operator extension on ColumnScope, this can be called as content() inside a column
     * scope, and it emits its rows top to bottom in the order they are declared.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Starts the contacts import; a consent-kind control.
        TrackedDropdownMenuItem(
            id = "people.import.contacts",
            kind = ControlKind.CONSENT,
            text = @Composable {
                Text("Import from contacts")
            },
            onClick = {
                menu.value = false
                contacts.start()
            },
            leadingIcon = @Composable {
                Icon(Icons.Filled.Person, contentDescription = null)
            },
        )

        // Closes the menu and opens the CSV import.
        TrackedDropdownMenuItem(
            id = "people.import.csv",
            kind = ControlKind.GO,
            text = @Composable {
                Text("Import from CSV")
            },
            onClick = {
                menu.value = false
                csv.value = true
            },
            leadingIcon = @Composable {
                Icon(Icons.Filled.List, contentDescription = null)
            },
        )

        // Navigates to the settings.
        TrackedDropdownMenuItem(
            id = "people.settings",
            kind = ControlKind.GO,
            text = @Composable {
                Text("Import settings")
            },
            onClick = {
                menu.value = false
                onSettings()
            },
            leadingIcon = @Composable {
                Icon(Icons.Filled.Settings, contentDescription = null)
            },
        )

        // Once contacts have been chosen, offer changing the choice.
        if (contacts.chosen) {
            // contacts.chosen is read during composition, so this row appears or disappears on a
            // change only if chosen is backed by Compose state.
            TrackedDropdownMenuItem(
                id = "people.people_screen.contacts_change",
                kind = ControlKind.GO,
                text = @Composable {
                    Text("Change which contacts")
                },
                onClick = {
                    menu.value = false
                    contacts.choose()
                },
                leadingIcon = @Composable {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                },
            )
        }
    }
}
