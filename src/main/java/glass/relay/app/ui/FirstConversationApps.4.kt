package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import glass.relay.app.RelayApplication
import glass.relay.app.meet.FirstConversationModel
import glass.relay.bridge.meet.ConnectWait
import glass.relay.bridge.meet.MeetProposal
import glass.relay.bridge.meet.opensByItself
import glass.relay.bridge.meet.websiteStart
import glass.relay.bridge.meet.isConnected
import glass.relay.app.telemetry.TrackError
import kotlin.collections.listOf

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
  val connected = proposal.connected || isConnected(proposal, appsFacts(directory.value))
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
    detail = detail,
    track = rev.intValue,
    startMs = startMs.longValue,
    onStart = { now ->
      startMs.longValue = now
      rev.intValue += 1
    },
    isStuck = { meetConnectState(connected, connector, detail, rev, asked, opened, directory, startMs) != ConnectWait.State.IDLE },
  )
  DisposableEffect(detail) { onDispose { meetConnectDispose(detail) } }

  AskConnectorsWhileShown(app)

  val state = meetConnectState(connected, connector, detail, rev, asked, opened, directory, startMs)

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
        remember(session, proposal) { { meetSheetOnAction(session, proposal, composio) } },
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
        remember(session, proposal) { { meetSheetOnAction(session, proposal, website) } },
      )
    }
  }
}
