package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import glass.relay.app.RelayApplication
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.telemetry.TrackError
import glass.relay.bridge.meet.ConnectWait
import glass.relay.bridge.meet.MeetApps
import glass.relay.bridge.meet.MeetCard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetProposal
import glass.relay.bridge.meet.opensByItself
import glass.relay.bridge.meet.websiteStart

@Composable
internal fun AppsCard(
    model: FirstConversationModel,
    card: MeetCard.Apps,
) {
    // ─── The inputs that drive every decision below ──────────────────────────────────────────

    val context = LocalContext.current
    val application = remember { RelayApplication.from(context) }
    val yourAI = application.yourAI
    val directory = yourAI.connectors.collectAsState()
    // Connectors already told about in this meet.
    val told = model.appsTold.collectAsState()
    val proofs = model.appsProofs.collectAsState()
    // The board; its need for the apps chapter is the spoken ask.
    val board = model.board.collectAsState()

    val proposals = card.proposals
    // With no proposals nothing is drawn and none of the state below is created, so no wait is
    // made and nothing is left to dispose.
    if (proposals.isEmpty()) return

    // ─── Interaction state: the expanded grid, the sheets being shown, the stamps ────────────

    val expanded = rememberSaveable { mutableStateOf(false) }
    // The proposal whose connect sheet is on screen right now.
    val sheet: MutableState<MeetProposal?> = remember { mutableStateOf(null) }
    // The same, for the website's in-app sheet.
    val websiteSheet: MutableState<MeetProposal?> = remember { mutableStateOf(null) }
    // Sign-in kinds already asked for.
    val asked: MutableState<Set<String>> = remember { mutableStateOf(emptySet<String>()) }
    // Sign-in kinds whose start page has already been opened.
    val opened: MutableState<Set<String>> = remember { mutableStateOf(emptySet<String>()) }
    // Proposals already opened by the spoken handoff, so each one opens only once.
    val openedByVoice: MutableState<Set<String>> = remember { mutableStateOf(emptySet<String>()) }
    // The connect wait every button rides on, local to this card.
    val wait = remember { ConnectWait.recording("meet.apps") }
    // A state tick: the wait holds plain fields, so a poke here bumps this to make the
    // labels re-read it.
    val rev = remember { mutableIntStateOf(0) }
    // The clock the wait labels read, advanced by the deadline poll below.
    val now = remember { mutableLongStateOf(ConnectWait.nowMs()) }
    val scope = rememberCoroutineScope()

    // What the directory already confirms.
    val facts = appsFacts(directory.value)

    // ─── Derived, recomputed on every render ─────────────────────────────────────────────────

    val visibleRows = MeetApps.rows(proposals, expanded.value)

    // Settle the wait for connectors that newly connected and tell the model about each one.
    LaunchedEffect(facts, proposals) {
        // The told set is read when the effect runs rather than used as a key, so a change to it
        // alone does not rerun this.
        val justConnected = MeetApps.newlyConnected(proposals, facts, told.value)
        for (proposal in justConnected) {
            // Only native routes have a wait to settle, but the model hears of every newly
            // connected proposal whatever its route.
            val native = proposal.route as? MeetProposal.Route.Native
            if (native != null) {
                wait.settle(native.connector)
                rev.intValue = rev.intValue + 1
            }
            model.appConnected(proposal)
        }
    }

    // ─── Confirmation and guidance come from the directory ───────────────────────────────────
    // Once a kind is asked for, a waiting sign-in answers the wait and its start page opens once.
    LaunchedEffect(directory.value.signIns, asked.value) {
        for (row in directory.value.signIns) {
            val key = row.id.kind
            // Kinds never asked for are skipped, and so are kinds whose start page has already
            // opened.
            if (key !in asked.value || key in opened.value) continue
            if (row.isWaiting) {
                wait.answered(key)
                rev.intValue = rev.intValue + 1
            }
            // A row with no start page of its own is not marked opened, so a later run can still
            // open it once it has one.
            val start = row.opensByItself ?: continue
            // Marked before the page opens, so a rerun for the same kind skips it.
            opened.value = opened.value + key
            openSignIn(context, start)
        }
    }

    // When the board's need asks for an app, open the matching proposal once.
    val need = board.value
        .needs[MeetChapter.APPS]
    // Keyed on the need alone, so a change in facts or proposals does not reopen anything.
    LaunchedEffect(need) {
        val entry = MeetApps.asked(
            need,
            proposals,
            facts,
            told.value,
            openedByVoice.value,
        ) ?: return@LaunchedEffect
        // Recorded before opening, so a rerun with the same need gets nothing back from
        // MeetApps.asked.
        openedByVoice.value = openedByVoice.value + entry.id
        open(
            model,
            application,
            sheet,
            wait,
            scope,
            asked,
            opened,
            now,
            rev,
            yourAI,
            websiteSheet,
            directory,
            entry,
        )
    }

    // ─── The deadline poll and the lifecycle ─────────────────────────────────────────────────

    val deadlineRevision = rev.intValue
    // Read here so the deadline poll is recomposed whenever the tick or the clock moves.
    val deadlineNow = now.longValue
    ConnectDeadline(
        wait,
        deadlineRevision,
        deadlineNow,
        {
            // The poll advances the clock and bumps the tick together, so the wait labels
            // recompute.
            now.longValue = it
            rev.intValue = rev.intValue + 1
        },
        { key ->
            // A connector is active while some native proposal for it is not idle.
            proposals.any { p ->
                (p.route as? MeetProposal.Route.Native)?.connector == key &&
                    waitOf(facts, wait, rev, asked, opened, directory, told, now, p) != ConnectWait.State.IDLE
            }
        },
    )
    // The wait is remembered, so this key stays put and the wait is disposed only when the card
    // leaves composition.
    DisposableEffect(wait) { onDispose { wait.dispose() } }

    AskConnectorsWhileShown(application)

    // Report the native connectors whose wait has stalled, by name.
    val stalledNames = proposals
        .filter { waitOf(facts, wait, rev, asked, opened, directory, told, now, it) == ConnectWait.State.STALLED }
        .mapNotNull { (it.route as? MeetProposal.Route.Native)?.connector }
    if (stalledNames.isNotEmpty()) {
        TrackError(wait.shownError(stalledNames))
    }

    MeetCardBox {
        AppsCardBody(
            card = card,
            model = model,
            visibleRows = visibleRows,
            facts = facts,
            expanded = expanded,
            proofs = proofs,
            told = told,
            application = application,
            directory = directory,
            yourAI = yourAI,
            wait = wait,
            scope = scope,
            rev = rev,
            now = now,
            sheet = sheet,
            asked = asked,
            opened = opened,
            websiteSheet = websiteSheet,
        )
    }

    // Only Composio routes draw the connect sheet. For any other route the sheet value stays set,
    // but nothing is shown.
    sheet.value?.let { proposal ->
        val connector = (proposal.route as? MeetProposal.Route.Composio)?.toolkit ?: return@let
        // An empty reason is passed as null.
        AppConnectSheet("sheet.meet.app_connect", connector, proposal.name, proposal.reason.takeIf { it.isNotEmpty() }) {
            appConnectDone(yourAI, proposal, sheet)
        }
    }
    // A proposal without a website start draws no sheet.
    websiteSheet.value?.let { proposal ->
        val start = proposal.websiteStart ?: return@let
        WebsiteSheet("sheet.meet.website", start) { websiteDone(yourAI, proposal, websiteSheet) }
    }
}
