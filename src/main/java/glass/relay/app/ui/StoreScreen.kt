/*
 * Draws the store of apps held by the box from a LifeSession.State and sends every owner action
 * back through callbacks. Apart from the workshop's draft text, the screen keeps no state of its
 * own. On first composition it asks once for the current query. The list then shows a search
 * field, filter chips, at most one install notice, and then a waiting line, an explanation of why
 * the catalogue is empty, or one row per app. The install sheet and the workshop sheet are drawn
 * over the screen whenever the state carries them, so both can be up together.
 */
package glass.relay.app.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.life.InstallSheet
import glass.relay.bridge.life.LifeSession
import glass.relay.bridge.life.StoreCatalog
import glass.relay.bridge.life.StoreListing
import glass.relay.bridge.life.StoreQuery
import glass.relay.bridge.life.StoreWritten
import glass.relay.bridge.steer.ControlKind

/**
 * The store: search and filter the box's catalogue, install, update, open or remove an app, and
 * ask the box to write a new one. The install decision and the workshop come up as sheets.
 */
@Composable
internal fun StoreScreen(
    state: LifeSession.State,
    onAsk: (StoreQuery) -> Unit,
    onInstall: (StoreListing) -> Unit,
    onOpenApp: (String) -> Unit,
    onRemove: (String) -> Unit,
    onOpenWorkshop: () -> Unit,
    onCloseWorkshop: () -> Unit,
    onWrite: (String) -> Unit,
    onAnswerInstall: (Boolean) -> Unit,
    onClearNotices: () -> Unit,
    onBack: () -> Unit,
) {
    // System back calls the same onBack that is passed to the bar.
    BackHandler(onBack = onBack)
    // Asks for the window already chosen once each time the store opens.
    LaunchedEffect(Unit) { onAsk(state.storeQuery) }
    // A later query change does not relaunch the effect; the search field and chips call onAsk
    // themselves.
    val query = state.storeQuery
    val catalog = state.storeCatalog
    // The notice is resolved during composition, because storeNotice reads string resources.
    val notice = storeNotice(state)

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.store_title), onBack) {
            // The write chip appears only when the catalogue says the box can write; a null
            // catalogue hides it.
            if (catalog?.canWrite == true) {
                ActionChip(
                    Icons.Outlined.AutoAwesome,
                    stringResource(R.string.store_make_one),
                    "store.make_one",
                    ControlKind.GO,
                    onClick = onOpenWorkshop,
                )
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
        ) {
            // Fixed keys for the search and filter items keep them stable when the notice item
            // appears or disappears above the apps.
            item(key = "search") { with(SearchFieldItem(query, onAsk)) { invoke() } }
            // The filter chips also receive the catalogue, which is null until a first answer
            // arrives.
            item(key = "filters") { with(FilterChipsItem(query, onAsk, catalog)) { invoke() } }
            notice?.let { line ->
                item(key = "notice") { StoreNotice(line, onClearNotices) }
            }
            when {
                // This branch covers two cases: no catalogue at all, and a load that has nothing
                // to show yet. Its item is added either way but stays blank when not loading. For
                // example, a null catalogue with storeLoading false shows nothing below the
                // filters.
                catalog == null || (state.storeLoading && catalog.apps.isEmpty()) -> item(key = "looking") {
                    if (state.storeLoading) {
                        Text(
                            stringResource(R.string.store_looking),
                            Modifier.padding(vertical = 24.dp),
                            color = Palette.inkMid,
                            style = RelayType.body,
                        )
                    }
                }
                // This branch is reached only when the catalogue exists and is not loading with an
                // empty list. From there, any non-null empty reason takes precedence over the app
                // list.
                catalog.empty != null -> item(key = "empty") {
                    StoreEmpty(catalog, onOpenWorkshop)
                }
                else -> {
                    val apps = catalog.apps
                    // Rows are keyed by app id, so each id must be unique in the list; LazyColumn
                    // throws on a duplicate key.
                    items(apps.size, key = { apps[it].id }) { i ->
                        StoreItemContent(
                            apps, i,
                            onInstall = onInstall,
                            onOpenApp = { onOpenApp(it.id) },
                            onRemove = { onRemove(it.id) },
                            catalog = catalog,
                        )
                    }
                }
            }
        }
    }

    // Each sheet shows exactly while the state carries it. It stays up until the state drops it,
    // whatever its callbacks do.
    state.installSheet?.let { sheet -> InstallSheetView(sheet, onAnswerInstall) }
    // The workshop's try-again action is onOpenWorkshop, the same call that opened the workshop.
    state.workshop?.let { workshop ->
        WorkshopSheet(workshop, state.workshopRefusal, catalog, onWrite, onInstall, onOpenWorkshop, onCloseWorkshop)
    }
}

/** The one line the store owes the owner about an install, or null when there is none. */
@Composable
private fun storeNotice(state: LifeSession.State): String? = when {
    // Only one notice shows at a time, checked in this order: a failed install outranks an
    // unreadable sheet, which outranks a stopped install.
    state.installFailed != null -> stringResource(R.string.store_install_failed)
    state.sheetUnreadable -> stringResource(R.string.store_sheet_unreadable)
    state.installStopped != null -> stringResource(R.string.store_stopped_waiting)
    else -> null
}

/**
 * Draws one notice line with a close control. Closing calls onClear, and the line disappears only
 * once the state no longer yields a notice.
 */
@Composable
private fun StoreNotice(line: String, onClear: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take the remaining width, so a long notice wraps instead of
        // pushing the close control out of the row.
        Text(line, Modifier.weight(1f), color = Palette.ink, style = RelayType.body)
        // A minimum height of 44 dp keeps the close control a comfortable tap target.
        Box(
            Modifier
                .heightIn(min = 44.dp)
                .tapClickable("store.notice.close", ControlKind.GO, role = Role.Button, onClick = onClear),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.store_close), color = Palette.ink, style = RelayType.button)
        }
    }
}

/** The empty catalogue: why it is empty, and, where the box can write apps, the way to ask for one. */
@Composable
private fun StoreEmpty(catalog: StoreCatalog, onOpenWorkshop: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        when (catalog.empty) {
            StoreCatalog.Empty.Unreachable -> {
                // For an unreachable box, the box's own message is shown when it is non-empty;
                // otherwise a stock line is shown.
                EmptyState(Icons.Outlined.CloudOff, R.string.store_empty_unreachable)
                Text(
                    catalog.unreachable.ifEmpty { stringResource(R.string.store_unreachable_line) },
                    color = Palette.inkMid,
                    style = RelayType.body,
                )
            }
            StoreCatalog.Empty.NoMatch -> EmptyState(Icons.Outlined.Search, R.string.store_empty_no_match)
            StoreCatalog.Empty.NoneInstalled -> EmptyState(Icons.Outlined.Apps, R.string.store_empty_none_installed)
            // null shares the NothingYet view so that the when is exhaustive; StoreScreen draws
            // StoreEmpty only when the reason is non-null.
            StoreCatalog.Empty.NothingYet, null -> EmptyState(Icons.Outlined.Apps, R.string.store_empty_nothing)
        }
        // The prompt to write an app is withheld for an unreachable box, even when canWrite is
        // true.
        if (catalog.canWrite && catalog.empty != StoreCatalog.Empty.Unreachable) {
            Text(stringResource(R.string.store_make_one_line), color = Palette.inkMid, style = RelayType.body)
            PillButton(
                stringResource(R.string.store_make_one),
                id = "store.empty.make_one",
                kind = ControlKind.GO,
                onClick = onOpenWorkshop,
            )
        }
    }
}

/** One app in the store: its mark, name, provenance and description, its one action, and removal once installed. */
@Composable
internal fun StoreRow(app: StoreListing, onInstall: () -> Unit, onOpen: () -> Unit, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AppMark(app.name, 44)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(app.name, color = Palette.ink, style = RelayType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A byline shows its own text, MadeHere shows a fixed label, and None adds no line at
            // all.
            when (val provenance = app.provenance) {
                is StoreListing.Provenance.Byline -> Text(provenance.text, color = Palette.inkMid, style = RelayType.meta)
                StoreListing.Provenance.MadeHere -> Text(stringResource(R.string.store_made_here), color = Palette.inkMid, style = RelayType.meta)
                StoreListing.Provenance.None -> Unit
            }
            if (app.description.isNotEmpty()) {
                Text(app.description, color = Palette.inkMid, style = RelayType.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            // Removal is offered only for installed apps. It is recorded with the INSTALL kind and
            // the app's id, like the install action itself.
            if (app.installed) {
                Box(
                    Modifier
                        .heightIn(min = 44.dp)
                        .tapClickable("store.app.delete", ControlKind.INSTALL, app.id, role = Role.Button, onClick = onRemove),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(stringResource(R.string.store_delete), color = Palette.inkMid, style = RelayType.button)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // Install and Update both call onInstall, and only Open calls onOpen. The tap id is
        // derived from the action name, so Update yields "store.app.update".
        val (word, kind, click) = when (app.action) {
            StoreListing.Action.Install -> Triple(R.string.store_install, ControlKind.INSTALL, onInstall)
            StoreListing.Action.Update -> Triple(R.string.store_update, ControlKind.INSTALL, onInstall)
            StoreListing.Action.Open -> Triple(R.string.store_open, ControlKind.GO, onOpen)
        }
        Box(
            Modifier
                .heightIn(min = 36.dp)
                .clip(CircleShape)
                .background(Palette.lift)
                .tapClickable("store.app." + app.action.name.lowercase(), kind, app.id, role = Role.Button, onClick = click)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(word), color = Palette.ink, style = RelayType.button)
        }
    }
}

/** The box asks whether to install: the app, what it may reach and why, then allow or don't. */
@Composable
private fun InstallSheetView(sheet: InstallSheet, onAnswer: (Boolean) -> Unit) {
    TrackScreen("sheet.store.install")
    // Swiping the sheet away or tapping outside it counts as refusing: dismissal answers false,
    // the same as the deny button.
    ModalBottomSheet(
        onDismissRequest = { onAnswer(false) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.raised,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The title changes for an upgrade, while the rest of the sheet is laid out the same
            // way.
            Text(
                stringResource(if (sheet.isUpgrade) R.string.install_update_title else R.string.install_title),
                color = Palette.inkMid,
                style = RelayType.meta,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppMark(sheet.name, 44)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(sheet.name, color = Palette.ink, style = RelayType.headline)
                    // The "by" line appears only when the sheet names an author.
                    if (sheet.author.isNotEmpty()) {
                        Text(stringResource(R.string.install_by) + " " + sheet.author, color = Palette.inkMid, style = RelayType.body)
                    }
                }
            }
            // An app that asks for no permissions gets a single line instead of an empty group.
            if (sheet.permissions.isEmpty()) {
                Text(stringResource(R.string.install_nothing), color = Palette.inkMid, style = RelayType.body)
            } else {
                Group {
                    sheet.permissions.forEachIndexed { index, permission ->
                        Divided(index)
                        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(permission.grants, Modifier.weight(1f), color = Palette.ink, style = RelayType.rowTitle)
                                // The new marker shows only on permissions flagged isNew.
                                if (permission.isNew) {
                                    Text(stringResource(R.string.install_new), color = Palette.inkMid, style = RelayType.meta)
                                }
                            }
                            if (permission.reason.isNotEmpty()) {
                                Text(permission.reason, color = Palette.inkMid, style = RelayType.body)
                            }
                        }
                    }
                }
            }
            // Each notice from the box is drawn as its own line, in the order given.
            sheet.notices.forEach { Text(it, color = Palette.inkMid, style = RelayType.body) }
            Column {
                // Allow and deny each give a single boolean answer; the sheet itself never closes
                // without the state dropping it.
                SheetPill(stringResource(R.string.install_allow), busy = false, "store.install.allow", ControlKind.INSTALL) { onAnswer(true) }
                SheetQuiet(stringResource(R.string.install_deny), "store.install.deny", ControlKind.INSTALL) { onAnswer(false) }
            }
        }
    }
}

/**
 * The workshop: say what the app should do, wait while the box writes it, then install what it
 * wrote or try again.
 */
@Composable
private fun WorkshopSheet(
    workshop: LifeSession.Workshop,
    refusal: LifeSession.WorkshopRefusal?,
    catalog: StoreCatalog?,
    onWrite: (String) -> Unit,
    onInstall: (StoreListing) -> Unit,
    onAgain: () -> Unit,
    onClose: () -> Unit,
) {
    TrackScreen("sheet.store.workshop")
    // The draft brief is kept only in this sheet's composition. It is not passed back until Write
    // is tapped, and it lasts across workshop phases only while the sheet stays composed.
    var brief by remember { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.raised,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.workshop_title), color = Palette.ink, style = RelayType.headline)
            when (workshop) {
                LifeSession.Workshop.Asking -> {
                    Text(stringResource(R.string.workshop_question), color = Palette.inkMid, style = RelayType.body)
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 96.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Palette.surface)
                            .padding(12.dp),
                    ) {
                        // The placeholder shares the Box with the field and shows only while the
                        // brief is empty.
                        if (brief.isEmpty()) {
                            Text(stringResource(R.string.workshop_placeholder), color = Palette.inkDim, style = RelayType.body)
                        }
                        BasicTextField(
                            value = brief,
                            onValueChange = { brief = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = RelayType.body.copy(color = Palette.ink),
                            cursorBrush = SolidColor(Palette.ink),
                        )
                    }
                    // Write is enabled only when the brief has some non-whitespace text, and the
                    // brief is then sent untrimmed.
                    SheetPill(
                        stringResource(R.string.workshop_write),
                        busy = false,
                        "store.workshop.write",
                        ControlKind.SEND,
                        enabled = brief.isNotBlank(),
                    ) { onWrite(brief) }
                }
                LifeSession.Workshop.Writing -> {
                    // While the box writes, a busy pill with an empty action takes the place of
                    // the input.
                    SheetPill(stringResource(R.string.workshop_writing), busy = true, "store.workshop.writing", ControlKind.SEND) {}
                }
                is LifeSession.Workshop.Done -> WorkshopDone(workshop.written, refusal, catalog, onInstall, onAgain, onClose)
            }
        }
    }
}

/**
 * Shows the result of a write: why it failed, with try again and close, or what was written, with
 * install and close.
 */
@Composable
private fun WorkshopDone(
    written: StoreWritten,
    refusal: LifeSession.WorkshopRefusal?,
    catalog: StoreCatalog?,
    onInstall: (StoreListing) -> Unit,
    onAgain: () -> Unit,
    onClose: () -> Unit,
) {
    if (!written.succeeded) {
        // A refusal reason from the session takes precedence over the writer's own failure text.
        // With neither, a stock message is shown.
        val why = when (refusal) {
            LifeSession.WorkshopRefusal.TooLong -> stringResource(R.string.workshop_too_long)
            LifeSession.WorkshopRefusal.Offline -> stringResource(R.string.workshop_refused_offline)
            null -> written.failed.ifEmpty { stringResource(R.string.workshop_failed) }
        }
        Text(why, color = Palette.ink, style = RelayType.body)
        SheetPill(stringResource(R.string.workshop_try_again), busy = false, "store.workshop.try_again", ControlKind.GO, onClick = onAgain)
        SheetQuiet(stringResource(R.string.store_close), "store.workshop.close", ControlKind.GO, onClick = onClose)
        // The early return keeps the success content below from being drawn after a failure.
        return
    }
    Text(written.name, color = Palette.ink, style = RelayType.rowTitle)
    if (written.notes.isNotEmpty()) Text(written.notes, color = Palette.inkMid, style = RelayType.body)
    if (written.permissions.isNotEmpty()) {
        Text(stringResource(R.string.workshop_asks_for), color = Palette.inkMid, style = RelayType.meta)
        written.permissions.forEach { Text(it, color = Palette.ink, style = RelayType.body) }
    }
    // The not-reviewed line is shown for every successful write, whatever permissions it asks for.
    Text(stringResource(R.string.workshop_not_reviewed), color = Palette.inkMid, style = RelayType.meta)
    // The written app is installed like any other: through its listing, once the catalogue has it.
    val listing = catalog?.apps?.firstOrNull { it.id == written.appID }
        ?: StoreListing(id = written.appID, name = written.name, local = true)
    // When the catalogue has no entry for the written id, the listing is built from the written id
    // and name and marked local. Installing sends that listing and then closes the sheet.
    SheetPill(stringResource(R.string.workshop_install), busy = false, "store.workshop.install", ControlKind.INSTALL) {
        onInstall(listing)
        onClose()
    }
    SheetQuiet(stringResource(R.string.store_close), "store.workshop.close", ControlKind.GO, onClick = onClose)
}
