package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.people.PipelineSums
import glass.relay.bridge.people.ReplyWindow
import glass.relay.bridge.steer.ControlKind
import org.json.JSONObject

/**
 * People: search the book, the company number, who is waiting on you, the pipeline and lists of
 * leads, the recent calls, and everyone in the book, a page at a time.
 */
@Composable
internal fun PeopleScreen(
    state: PeopleSession.State,
    onRefresh: () -> Unit,
    onMore: () -> Unit,
    onSearch: (String) -> Unit,
    onClearSearch: () -> Unit,
    onPerson: (String) -> Unit,
    onCall: (String) -> Unit,
    onCompanyNumber: () -> Unit,
    onSendContacts: suspend (List<JSONObject>) -> Unit,
    onUploadList: suspend ((String) -> JSONObject?, String, ByteArray) -> String,
    onCrm: ((PeopleSession) -> Unit) -> Unit,
    onSettings: () -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    // The book, the calls and the leads are asked for once each time the screen opens.
    LaunchedEffect(Unit) {
        onRefresh()
        onCrm { it.crmRequest() }
    }
    val search = rememberSaveable { mutableStateOf("") }
    val asked = rememberSaveable { mutableStateOf<String?>(null) }
    val listingState = remember { mutableStateOf(false) }
    var listing by listingState
    // The settings circle opens the import menu: the phone's contacts, a CSV list, or the settings.
    val menu = remember { mutableStateOf(false) }
    // The import's outcome: the book asked again when the contacts went, and the line that says why when not.
    val imported = rememberSaveable { mutableStateOf<String?>(null) }
    val contacts = rememberContactsImport(onSendContacts) { sent, why ->
        imported.value = why
        if (sent) onRefresh()
    }

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.life_tile_people), onBack) {
            val description = stringResource(R.string.settings_title)
            Box {
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .tapClickable("people.menu", ControlKind.GO, contentDescription = description, role = Role.Button) { menu.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Glyph.settings, null, Modifier.size(22.dp), tint = Palette.ink)
                }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    with(ImportMenuContent(contacts, onSettings, menu, listingState)) { invoke() }
                }
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
        ) {
            item(key = "search") {
                with(PeopleSearchItem(search, asked, onClearSearch, onSearch)) { invoke() }
            }
            if (asked.value != null) {
                // A search is showing: its hits, or why there are none.
                val results = state.results
                if (results != null && results.results.isNotEmpty()) {
                    val hits = results.results
                    items(hits.size, key = { "hit:" + hits[it].id }) { i ->
                        Divided { SearchHitContent(hits[i], onPerson)() }
                    }
                } else if (results != null) {
                    item(key = "results") { PeopleResultsItem(results)(this) }
                }
                return@LazyColumn
            }

            item(key = "number") {
                Rows {
                    PeopleRow(
                        Icons.Outlined.Phone, "Company number",
                        id = "people.company_number", kind = ControlKind.GO, onClick = onCompanyNumber,
                    )
                }
            }

            val crm = state.crm
            if (crm != null) {
                if (crm.waiting.isNotEmpty()) {
                    item(key = "waiting-head") { PeopleHeading(stringResource(R.string.crm_waiting)) }
                    val now = System.currentTimeMillis()
                    items(crm.waiting.size, key = { "waiting:" + crm.waiting[it].personId }) { i ->
                        val w = crm.waiting[i]
                        Divided { WaitingItemRow(w, windowWords(ReplyWindow(w.windowEndsAt, null, now)), onPerson).Content() }
                    }
                }
                if (!PipelineSums.isEmpty(crm.pipeline)) {
                    val columns = PipelineSums.columns(crm.pipeline)
                    item(key = "pipeline") {
                        Rows {
                            columns.forEachIndexed { index, column ->
                                Divided(index)
                                PipelineItemRow(column, onCrm).Content()
                            }
                        }
                    }
                }
                item(key = "lists") {
                    Column(Modifier.padding(top = 16.dp)) {
                        Rows {
                            crm.lists.forEachIndexed { index, list ->
                                Divided(index)
                                ListItemRow(list, onCrm).Content()
                            }
                            Divided(crm.lists.size)
                            PeopleRow(
                                Icons.AutoMirrored.Outlined.PlaylistAdd, stringResource(R.string.crm_new_list),
                                id = "leads.new_list", kind = ControlKind.GO, onClick = { listing = true },
                            )
                        }
                    }
                }
                if (crm.leads.isNotEmpty()) {
                    item(key = "leads-head") { PeopleHeading(stringResource(R.string.life_tile_people)) }
                    items(crm.leads.size, key = { "lead:" + crm.leads[it].personId }) { i ->
                        Divided { LeadItemRow(crm.leads[i], onPerson).Content() }
                    }
                } else if (!crm.filter.isEmpty) {
                    item(key = "no-leads") { LeadScreensNoLeadsItem(this) }
                }
            }

            val recent = state.calls?.recent().orEmpty()
            if (recent.isNotEmpty()) {
                item(key = "recent-head", content = PeopleRecentHeader)
                items(recent.size, key = { "call:" + recent[it].id }) { i ->
                    Divided { RecentCallContent(recent[i], onCall)() }
                }
            }

            imported.value?.let { line -> item(key = "imported") { Box(Modifier.padding(top = 24.dp)) { Said(line) } } }
            val list = state.list
            if (list != null) {
                if (list.isEmpty) {
                    item(key = "nobody", content = PeopleNobodyYetEmptyItem)
                } else {
                    item(key = "people-head") { PeopleHeading(stringResource(R.string.life_tile_people)) }
                    val rows = list.people
                    items(
                        rows.size,
                        key = PeopleItemKey({ "person:" + it.id }, rows),
                        contentType = PeopleItemType({ "person" }, rows),
                    ) { i -> PeopleItemContent(rows, list, onMore, onPerson)(this, i) }
                }
            }
        }
    }

    if (listing) {
        CsvListSheet(state, { fields, name, bytes -> onUploadList(fields, name, bytes) }, onClose = { listing = false })
    }
    contacts.Dialogs()
}

/** A section heading over People rows. */
@Composable
private fun PeopleHeading(text: String) {
    Text(text, Modifier.padding(top = 24.dp, bottom = 4.dp), color = Palette.inkMid, style = RelayType.meta)
}

/** How long a reply window stays open, in words; empty when it says nothing. */
internal fun windowWords(window: ReplyWindow): String = when (val line = window.line) {
    ReplyWindow.Line.Closed -> "Closed"
    is ReplyWindow.Line.Hours -> "${line.hours} h left"
    is ReplyWindow.Line.Minutes -> "${line.minutes} min left"
    null -> ""
}
