/*
 * Shows a full-screen dialog where the user filters contact rows by a search query, ticks them and
 * shares the result. ContactChooser.rows builds the rows once per records list, and
 * ContactChooser.search narrows them to shown for the current query. Each tap assigns the value
 * returned by toggle, selectAll or clear back to picking, which recomposes the checkboxes and the
 * count. The picking starts from the previous choice and becomes a ContactChoice only when Share
 * is pressed, through confirm with the full records list rather than shown.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.tapToggleable
import glass.relay.bridge.people.ContactChoice
import glass.relay.bridge.people.ContactChooser
import glass.relay.bridge.people.ContactPicking
import glass.relay.bridge.people.ContactRecord
import glass.relay.bridge.steer.ControlKind

/**
 * The dialog for choosing which contacts to share. Select all and clear act
 * on the rows the search currently shows; sharing confirms the picking
 * against all records.
 */
@Composable
fun ContactsChooserSheet(
    records: List<ContactRecord>,
    previous: ContactChoice,
    onCancel: () -> Unit,
    onShare: (ContactChoice) -> Unit,
) {
    // remember compares its key with equals, so the rows are rebuilt only when a different records
    // list arrives, not on every recomposition.
    val rows = remember(records) { ContactChooser.rows(records) }
    // This uses plain remember with no key, so later changes to previous do not reset the picking,
    // and it does not survive a configuration change, unlike the query below.
    var picking by remember { mutableStateOf(ContactPicking.from(previous)) }
    // rememberSaveable keeps the typed query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // This reruns on every keystroke because query is a key. It also reruns when rows are rebuilt.
    val shown = remember(rows, query) { ContactChooser.search(rows, query) }
    TrackScreen("dialog.contacts_choose_title")
    // usePlatformDefaultWidth = false combined with fillMaxSize below lets the dialog cover the
    // whole screen. Back or an outside dismiss goes to onCancel, the same callback the top bar
    // gets.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Palette.ground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PushedBar(stringResource(R.string.contacts_choose_title), onCancel)
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Search box filtering the contact rows.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Palette.surface)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = Palette.inkMid)
                    Spacer(Modifier.width(8.dp))
                    // Box stacks its children, so the placeholder is drawn underneath the text
                    // field and disappears as soon as query has any character.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        if (query.isEmpty()) {
                            Text(
                                stringResource(R.string.contacts_search),
                                color = Palette.inkMid,
                                style = RelayType.body,
                            )
                        }
                        // onValueChange writes query, which re-keys shown above. No
                        // keyboardActions are set, so the Search IME key only changes the key
                        // label, and filtering happens as the user types.
                        BasicTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = RelayType.body.copy(color = Palette.ink),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            singleLine = true,
                            cursorBrush = SolidColor(Palette.ink),
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This acts only on the visible rows. For example, with 10 rows and a query
                    // matching 3, selectAll receives those 3, and any selections among the other 7
                    // are left to picking. It is disabled when nothing is shown.
                    TrackedTextButton(
                        "people.contacts_select_all",
                        ControlKind.SET,
                        { picking = picking.selectAll(shown) },
                        enabled = shown.isNotEmpty(),
                    ) {
                        Text(stringResource(R.string.contacts_select_all))
                    }
                    // The enabled state depends on the whole selection, not on shown, while clear
                    // itself is handed only the visible rows.
                    TrackedTextButton(
                        "people.contacts_chooser_sheet.contacts_clear",
                        ControlKind.SET,
                        { picking = picking.clear(shown) },
                        enabled = picking.selected.isNotEmpty(),
                    ) {
                        Text(stringResource(R.string.contacts_clear))
                    }
                    Spacer(Modifier.weight(1f))
                    // This count is the size of the whole selection, so it includes picked
                    // contacts that the current query hides.
                    Text(
                        stringResource(R.string.contacts_chosen, picking.selected.size),
                        color = Palette.inkMid,
                        style = RelayType.meta,
                    )
                }
            }
            // weight(1f) gives the list all the height left between the header and the footer,
            // which keeps the Share button pinned at the bottom.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The order of the cases matters. With no rows, shown is empty too, so rows is
                // checked first to show the no-contacts message instead of the no-match message.
                when {
                    rows.isEmpty() -> EmptyState(Icons.Outlined.Contacts, R.string.contacts_none_on_phone)
                    shown.isEmpty() -> EmptyState(Icons.Outlined.Search, R.string.people_nobody_matches)
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                    ) {
                        // Keying by identifier keeps each item tied to its contact when filtering
                        // shifts positions. LazyColumn rejects duplicate keys, so identifiers must
                        // be unique within shown.
                        items(shown.size, key = { shown[it].identifier }) { index ->
                            val row = shown[index]
                            // picking.selected holds identifiers, so membership is tested by
                            // identifier rather than by row.
                            val chosen = row.identifier in picking.selected
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 44.dp)
                                    .tapToggleable(
                                        "people.contacts.contacts_chooser_sheet",
                                        ControlKind.SET,
                                        value = chosen,
                                        item = row.identifier,
                                        role = Role.Checkbox,
                                    ) {
                                        // Toggling by identifier means a row keeps its state when
                                        // it leaves and later re-enters the filtered list.
                                        picking = picking.toggle(row.identifier)
                                    }
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The icon's content description is null, and the row's checked
                                // state comes from chosen.
                                Icon(
                                    if (chosen) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
                                    null,
                                    Modifier.size(20.dp),
                                    tint = if (chosen) Palette.ink else Palette.inkMid,
                                )
                                Spacer(Modifier.width(12.dp))
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(
                                        row.name,
                                        color = Palette.ink,
                                        style = RelayType.rowTitle,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // When detail is empty, no second line is drawn, so the row
                                    // shrinks to the name alone, still at least 44dp tall.
                                    if (row.detail.isNotEmpty()) {
                                        Text(
                                            row.detail,
                                            color = Palette.inkMid,
                                            style = RelayType.body,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                            // The divider follows every row, including the last one.
                            HorizontalDivider(color = Palette.line)
                        }
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Nothing here closes the dialog after onShare, so hiding it is left to the
                // caller. Whether Share is enabled is decided by canShare against the previous
                // choice.
                PillButton(
                    text = stringResource(R.string.contacts_share),
                    id = "people.contacts.share",
                    kind = ControlKind.SEND,
                    enabled = picking.canShare(previous),
                    primary = true,
                    onClick = { onShare(picking.confirm(records)) },
                )
            }
        }
    }
}
