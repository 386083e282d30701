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
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.meet.MeetActivity
import glass.relay.bridge.meet.MeetOpportunity
import glass.relay.bridge.meet.TimeBackMoment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import glass.relay.bridge.meet.isConnected
import kotlin.collections.listOf
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.accounts.ConnectorSignInRow
import glass.relay.bridge.steer.ControlKind
import androidx.compose.ui.semantics.contentDescription
import android.content.Context
import androidx.compose.material.icons.outlined.Language
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import glass.relay.bridge.diagnostics.AuthSessions
import glass.relay.bridge.openlink.LinkDestination
import glass.relay.app.openlink.LinkPlaces
import java.net.URI
import kotlinx.coroutines.delay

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
    DisposableEffect(wait) { LeaveWaitOnDispose(wait) }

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
            composioSignInDone(yourAI, proposal, sheet)
        }
    }
    // A proposal without a website start draws no sheet.
    websiteSheet.value?.let { proposal ->
        val start = proposal.websiteStart ?: return@let
        WebsiteSheet("sheet.meet.website", start) { siteSignInDone(yourAI, proposal, websiteSheet) }
    }
}

/**
 * The opportunity card: the shown headline over the animated said and act
 * lines. When the phase turns [TimeBackMoment.Phase.Kept] a single confirm
 * haptic fires on API 30 and above.
 */
@Composable
internal fun OpportunityCard(
    model: FirstConversationModel,
    opportunity: MeetOpportunity,
    phase: TimeBackMoment.Phase,
    hasNext: Boolean,
    doing: List<MeetActivity>,
) {
    val view = LocalView.current
    val kept = phase is TimeBackMoment.Phase.Kept
    // Remembered per opportunity: the haptic fires only when the phase turns
    // kept while the card is shown, not when the card first appears kept.
    val felt = remember(opportunity.id) { mutableStateOf(kept) }
    // Keyed on the kept flag, so this reruns only when kept flips, not on every phase change.
    LaunchedEffect(kept) {
        // CONFIRM exists only from API 30, so older devices get no haptic. Checking felt skips the
        // card that was already kept when it first appeared.
        if (kept && !felt.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        }
        // Set after the check, so a turn back out of kept clears it and the next turn into kept
        // fires again.
        felt.value = kept
    }

    MeetCardBox {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                // The card grows smoothly as lines appear or go.
                .animateContentSize(animationSpec = tween(200)),
        ) {
            opportunity.shown.above?.let { above ->
                Text(
                    text = above,
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = RelayType.body,
                    color = Palette.inkMid,
                )
            }
            // Marked as a heading so screen readers can jump to it. It is not merged with the
            // lines around it.
            Text(
                text = opportunity.shown.headline,
                modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                style = RelayType.headline,
                color = Palette.ink,
            )
            // The crossfade runs only when saidKey gives a new key, not on every new phase value.
            // A phase with no said line leaves this slot empty.
            AnimatedContent(
                targetState = phase,
                modifier = Modifier.padding(top = 8.dp),
                transitionSpec = {
                    fadeIn(animationSpec = tween(200)) togetherWith
                        fadeOut(animationSpec = tween(200))
                },
                label = "said",
                contentKey = ::saidKey,
            ) { current -> TimeBackSaid(opportunity, current) }
            // A separate slot keyed by actKey, so the act line can stay put while the said line
            // changes, and the other way round.
            AnimatedContent(
                targetState = phase,
                modifier = Modifier.padding(top = 24.dp),
                transitionSpec = {
                    fadeIn(animationSpec = tween(200)) togetherWith
                        fadeOut(animationSpec = tween(200))
                },
                label = "act",
                contentKey = ::actKey,
            ) { current -> with(OpportunityCardPhaseContent(model, doing, hasNext, opportunity)) { invoke(current) } }
        }
    }
}

/**
 * All four pre-result phases share "why", so moving among them leaves the key, and the reason line
 * below, unchanged.
 */
private fun saidKey(phase: TimeBackMoment.Phase): String = when (phase) {
    TimeBackMoment.Phase.Offered,
    TimeBackMoment.Phase.Looking,
    TimeBackMoment.Phase.LookingLong,
    is TimeBackMoment.Phase.Connecting,
    -> "why"

    is TimeBackMoment.Phase.Shown -> "shown"

    is TimeBackMoment.Phase.Kept -> "kept"

    TimeBackMoment.Phase.On -> "on"
}

private fun actKey(phase: TimeBackMoment.Phase): String = when (phase) {
    TimeBackMoment.Phase.Offered -> "offered"

    is TimeBackMoment.Phase.Connecting -> "connect:" + phase.proposal.id

    TimeBackMoment.Phase.Looking -> "looking"

    TimeBackMoment.Phase.LookingLong -> "long"

    is TimeBackMoment.Phase.Shown -> "shown"

    is TimeBackMoment.Phase.Kept,
    TimeBackMoment.Phase.On,
    -> "next"

}

@Composable
internal fun TimeBackSaid(opportunity: MeetOpportunity, phase: TimeBackMoment.Phase) {
    when (phase) {
        TimeBackMoment.Phase.Offered,
        TimeBackMoment.Phase.Looking,
        TimeBackMoment.Phase.LookingLong,
        is TimeBackMoment.Phase.Connecting,
        -> {
            val reason = opportunity.shown.below
            // With no reason, these phases render nothing.
            if (reason != null) {
                Text(
                    text = reason,
                    color = Palette.inkMid,
                    style = RelayType.body,
                )
            }
        }

        is TimeBackMoment.Phase.Shown -> ProvenLine(phase.result)

        is TimeBackMoment.Phase.Kept -> Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val result = phase.result
            // A Kept phase without a result shows only the kept line.
            if (result != null) ProvenLine(result)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (phase.on) {
                    Icon(
                        imageVector = Icons.Outlined.Repeat,
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp)
                            .padding(top = 2.dp),
                        tint = Palette.inkMid,
                    )
                }
                Text(text = phase.kept, color = Palette.inkMid, style = RelayType.meta)
            }
        }

        TimeBackMoment.Phase.On ->
            ProvenLine(stringResource(R.string.meet_timeback_on))
    }
}

@Composable
internal fun LookingLine(refining: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!refining) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = Palette.inkMid,
            )
        }
        Text(
            text = stringResource(
                if (refining) R.string.meet_timeback_looking_long
                else R.string.meet_timeback_looking,
            ),
            color = Palette.inkMid,
            style = RelayType.meta,
        )
    }
}

/** Everything a [MeetProposal] row does: join it, open the right sign-in, and render itself. */
@Composable
fun MeetConnectRow(model: FirstConversationModel, proposal: MeetProposal, line: String, onConnected: () -> Unit) {
  val context = LocalContext.current
  val app = remember { RelayApplication.from(context) }
  val session = app.yourAI
  val directory = session.connectors.collectAsState()
  val composio = remember { mutableStateOf(false) }
  // Whether the website sign-in sheet is open.
  val website = remember { mutableStateOf(false) }
  val asked = remember { mutableStateOf(false) }
  val opened = remember { mutableStateOf(false) }
  val detail = remember { ConnectWait.recording("meet.timeback") }
  val rev = remember { mutableIntStateOf(0) }
  val startMs = remember { mutableLongStateOf(ConnectWait.nowMs()) }
  val scope = rememberCoroutineScope()

  // Recomputed on every directory change, so a connection made elsewhere still settles this row.
  val connected = proposal.connected || proposal.isConnected(appsFacts(directory.value))
  val route = proposal.route
  // Only native routes have a connector; for other routes the wait, the sign-in follow and the
  // stalled error are all skipped.
  val connector = (route as? MeetProposal.Route.Native)?.connector

  // Once connected, settle the wait and report the connection.
  LaunchedEffect(connected) {
    if (connected) {
      if (connector != null) {
        detail.settle(connector)
        // Bumping rev changes the track passed to ConnectDeadline and forces the state to be
        // recomputed.
        rev.intValue += 1
      }
      onConnected()
    }
  }

  // While the user has asked to connect, follow this row's sign-in: mark the wait answered once the
  // connector is waiting, then open its sign-in page once.
  val signIns = directory.value.signIns
  // Keyed on the asked value so the effect reruns as soon as the user asks, not only when sign-ins
  // change.
  val askedNow = asked.value
  LaunchedEffect(signIns, askedNow) {
    // Reads asked and opened from state rather than the keyed snapshot, so a rerun queued before
    // the page opened still sees opened and does not open it twice.
    if (!asked.value || opened.value || connector == null) return@LaunchedEffect
    val row = directory.value.signIns.firstOrNull { it.id.kind == connector } ?: return@LaunchedEffect
    if (row.isWaiting) {
      detail.answered(connector)
      rev.intValue += 1
    }
    // Without a page, opened stays false and the effect retries on the next signIns change.
    val url = row.opensByItself ?: return@LaunchedEffect
    // Set before opening so a recomposition from the directory change cannot open the same page
    // again.
    opened.value = true
    openSignIn(context, url)
  }

  // Tracks how long the connect has been pending; restarting it bumps the revision.
  ConnectDeadline(
    wait = detail,
    tick = rev.intValue,
    now = startMs.longValue,
    moved = { now ->
      startMs.longValue = now
      rev.intValue += 1
    },
    waiting = { meetConnectRowState(connected, connector, detail, rev, asked, opened, directory, startMs) != ConnectWait.State.IDLE },
  )
  DisposableEffect(detail) { MeetConnectWaitDisposable(detail) }

  AskConnectorsWhileShown(app)

  val state = meetConnectRowState(connected, connector, detail, rev, asked, opened, directory, startMs)

  // Report the stalled error while it shows.
  val stalled = state == ConnectWait.State.STALLED
  if (stalled && connector != null) {
    // Runs on every recomposition while stalled.
    TrackError(detail.shownError(listOf(connector)))
  }

  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    ConnectRowShape(
      proposal,
      proposal.name,
      {
        if (stalled && connector != null) {
          Text(
            said(detail.line(connector)),
            style = RelayType.meta,
            color = Palette.live,
          )
        } else {
          Text(line, style = RelayType.meta, color = Palette.inkMid)
        }
      },
    ) {
      MeetConnectButtons(connected, proposal, model, connector, detail, scope, session, composio, rev, asked, opened, directory, startMs, website)
    }

    // Sign-in steps show only once the user has asked to connect.
    if (!connected && asked.value && connector != null) {
      val row = directory.value.signIns.firstOrNull { it.id.kind == connector }
      if (row != null) MeetSignInSteps(row)
    }
  }

  // The connect sheet for an app connected through Composio.
  if (composio.value) {
    (proposal.route as? MeetProposal.Route.Composio)?.let { composioRoute ->
      AppConnectSheet(
        "sheet.meet.timeback_connect",
        composioRoute.toolkit,
        proposal.name,
        proposal.reason.takeIf { it.isNotEmpty() },
        remember(session, proposal) { { connectRowSignIn(session, proposal, composio) } },
      )
    }
  }

  // The sign-in sheet for a website.
  if (website.value) {
    // With no website start, the sheet stays hidden even when website is true.
    proposal.websiteStart?.let { start ->
      WebsiteSheet(
        "sheet.meet.timeback_website",
        start,
        remember(session, proposal) { { connectRowSignIn(session, proposal, website) } },
      )
    }
  }
}

// Sign-in steps for a connector: the device code and a button that opens the
// sign-in page while waiting, otherwise the row's note if it has one.
@Composable
fun MeetSignInSteps(row: ConnectorSignInRow) {
    // Read here because the onClick lambda runs outside composition, where LocalContext cannot be
    // read.
    val context = LocalContext.current
    if (row.isWaiting) {
        Column(
            modifier = Modifier.padding(start = 48.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (row.isDeviceCode) {
                // Selectable so the user can copy the code; softWrap off and one line keep the
                // code from breaking mid-characters.
                SelectionContainer {
                    Text(
                        row.userCode,
                        color = Palette.ink,
                        softWrap = false,
                        maxLines = 1,
                        style = RelayType.headline.copy(fontFamily = FontFamily.Monospace),
                    )
                }
            }
            // With no openURL there is no button; a device-code row then shows the code alone.
            row.openURL?.let { url ->
                val label = if (row.isDeviceCode) {
                    // When hostOf gives null, the label falls back to the generic sign-in page
                    // text instead of naming a host.
                    val host = hostOf(url)
                    stringResource(
                        R.string.accounts_open_host,
                        host ?: stringResource(R.string.accounts_the_sign_in_page),
                    )
                } else {
                    stringResource(R.string.accounts_sign_in_with, row.title)
                }
                // The minimum height of 44dp keeps the tap target usable even when the label is
                // short.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(CircleShape)
                        .background(Palette.lift)
                        .tapClickable(
                            id = "meet.signin.open",
                            kind = ControlKind.LEAVE,
                            item = row.id.kind,
                            role = Role.Button,
                            onClick = { openSignIn(context, url) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = Palette.ink,
                        style = RelayType.body.copy(fontWeight = FontWeight.Medium),
                    )
                }
            }
        }
    } else if (row.note.isNotEmpty()) {
        Text(
            row.note,
            modifier = Modifier.padding(start = 48.dp),
            color = Palette.inkMid,
            style = RelayType.meta,
        )
    }
}

// ══════════════════════════════════════════════════════════════════
// Shared row shape — every component's row presents as
// [ProposalMark, title/content column, trailing] on a 44dp min row.
// ══════════════════════════════════════════════════════════════════

@Composable
internal fun ConnectRowShape(
    proposal: MeetProposal,
    title: String,
    content: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
) {
    // This is only a minimum, so rows whose content spans several lines grow taller than 44dp.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProposalMark(proposal)
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(title, color = Palette.ink, style = RelayType.rowTitle)
            content()
        }
        trailing()
    }
}

// ══════════════════════════════════════════════════════════════════
// Apps — connect pill for a proposal row.
// ══════════════════════════════════════════════════════════════════

@Composable
internal fun AppsConnect(
    proposal: MeetProposal,
    label: String?,
    onConnect: () -> Unit,
) = RowConnect(proposal.name, label, "meet.apps.connect", ControlKind.ACCOUNT, proposal.id, onConnect)

// ══════════════════════════════════════════════════════════════════
// Time back — connect pill for a proposal row.
// ══════════════════════════════════════════════════════════════════

@Composable
internal fun TimeBackConnect(
    proposal: MeetProposal,
    label: String?,
    onConnect: () -> Unit,
) = RowConnect(proposal.name, label, "meet.timeback.connect", ControlKind.ACCOUNT, proposal.id, onConnect)

/** The shared connect-pill behind [AppsConnect] and [TimeBackConnect]. `name` drives the
 *  accessibility label; when [label] is null the pill shows the default connect text. */
@Composable
private fun RowConnect(
    name: String,
    label: String?,
    tag: String,
    kind: ControlKind,
    proposalId: String,
    onConnect: () -> Unit,
) {
    // Resolved outside the semantics block because stringResource is composable and can only be
    // called during composition, not inside the semantics lambda.
    val connectDescription = stringResource(R.string.meet_apps_connect_name, name)
    MeetPill(
        label = label ?: stringResource(R.string.meet_apps_connect),
        primary = false,
        modifier = Modifier
            .heightIn(min = 44.dp)
            .semantics { contentDescription = connectDescription },
        loading = false,
        heightDp = 36,
        id = tag,
        kind = kind, item = proposalId,
        onClick = onConnect,
    )
}

/** Small centered spinner sized to a 44dp row. */
@Composable
internal fun RowSpinner() {
    // The fixed 44dp box matches the row's minimum height, so a row holding the spinner keeps that
    // height. The 18dp indicator stays centered inside it.
    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Palette.inkMid,
            strokeWidth = 2.dp,
        )
    }
}

// Sleeps until the wait's next deadline (plus a small margin), lets the wait observe the
// current time, then reports that time. Does nothing when there is no pending deadline.
@Composable
private fun ConnectDeadline(
    wait: ConnectWait,
    tick: Int,
    now: Long,
    moved: (Long) -> Unit,
    waiting: (String) -> Boolean,
) {
    // A new tick or now cancels this sleep and starts one against the fresh deadline.
    LaunchedEffect(tick, now) {
        val deadline = wait.nextDeadline(now) ?: return@LaunchedEffect
        // Clamped at zero so a deadline already past fires at once; the extra 50 ms lands just
        // after it, so 1000 ms left waits 1050.
        delay(maxOf(0L, deadline - ConnectWait.nowMs()) + 50)
        val at = ConnectWait.nowMs()
        wait.observe(at, waiting)
        moved(at)
    }
}

// Asks for the connectors each time the screen is resumed.
@Composable
internal fun AskConnectorsWhileShown(app: RelayApplication) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        // The block is cancelled below RESUMED and rerun on each resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            app.askConnectors()
        }
    }
}

private fun openSignIn(context: Context, url: String) {
    LinkPlaces.open(context, url, LinkDestination.Purpose.SignIn(), AuthSessions.Flow.Connector)
}

// The URL's host without a leading "www.", or null when it has none or does not parse.
private fun hostOf(url: String): String? =
    try {
        URI(url).host?.removePrefix("www.")
    } catch (e: Exception) {
        null
    }

@Composable
fun ProposalMark(proposal: MeetProposal) {
    ConnectorGlyph(
        MeetApps.markKey(proposal),
        proposal.name,
        36.dp,
        if (proposal.route is MeetProposal.Route.Site) Icons.Outlined.Language else null,
    )
}
