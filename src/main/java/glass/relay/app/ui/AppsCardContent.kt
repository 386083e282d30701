/*
 * Renders the apps card of a meet: an optional intro, one row per proposal in the visible list,
 * and a tap-to-expand line while rows are held back. AppsCardBody builds an AppsCardContent from
 * its arguments and invokes it at once, passing its sheet and websiteSheet states in as connecting
 * and website. A Coding route is drawn through MeetRow with proposalActions. Every other route
 * goes through ConnectRowShape with proposalHeader and connectRowActions, which hands off to
 * AppsCardLambda. The shared mutable states are handed down unchanged to each row's control, and
 * each row's reads flag decides whether it shows a connect control or the connected word.
 */
package glass.relay.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import glass.relay.app.openlink.LinkPlaces
import glass.relay.bridge.accounts.CodingAccountRow
import glass.relay.bridge.diagnostics.AuthSessions
import glass.relay.bridge.openlink.LinkDestination
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.yourai.YourAISession
import glass.relay.bridge.accounts.ConnectorDirectory
import glass.relay.bridge.meet.ConnectWait
import glass.relay.bridge.meet.MeetApps
import glass.relay.bridge.meet.MeetAppsFacts
import glass.relay.bridge.meet.MeetAppsProofs
import glass.relay.bridge.meet.MeetCard
import glass.relay.bridge.meet.MeetProposal
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.meet.codingVendor

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything one render of the apps card needs. Constructing it draws nothing; the card
 * appears only when invoke runs inside a composable, and the State parameters are read there so
 * that changes to them recompose the card.
 */
internal class AppsCardContent(
    private val card: MeetCard.Apps,
    private val list: MeetApps.Rows,
    private val facts: MeetAppsFacts,
    private val expanded: MutableState<Boolean>,
    private val proofs: State<MeetAppsProofs>,
    private val told: State<List<String>>,
    private val app: RelayApplication,
    private val directory: State<ConnectorDirectory>,
    private val model: FirstConversationModel,
    private val wait: ConnectWait,
    private val scope: CoroutineScope,
    private val session: YourAISession,
    private val connecting: MutableState<MeetProposal?>,
    private val asked: MutableState<Set<String>>,
    private val opened: MutableState<Set<String>>,
    private val now: MutableLongState,
    private val rev: MutableIntState,
    private val website: MutableState<MeetProposal?>,
) {
  /**
   * This is an operator, so callers write AppsCardContent(...)(), as AppsCardBody does; it must be
   * called from composition.
   */
  @Composable
  operator fun invoke() {
    // The 200 ms tween in animateContentSize smooths the height change when more rows are revealed
    // or a sign-in block appears or goes away.
    Column(
        modifier = Modifier.fillMaxWidth().animateContentSize(tween(200)),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      // When the card has no intro, nothing is emitted, so the 16 dp spacing starts with the first
      // row.
      card.intro?.let {
        Text(
            text = it,
            color = Palette.ink,
            style = RelayType.body,
            modifier = Modifier.fillMaxWidth(),
          )
      }
      // Only list.rows are drawn, in order; rows held back show up solely through list.more below.
      for (proposal in list.rows) {
        // The recorded proof line for this row, if there is one.
        val proof = proofs.value.rows[proposal.id]
        // Whether this row already reads, given the facts and what the model was told.
        val reads = MeetApps.reads(proposal, facts, told.value)
        // The route picks the layout: a Coding route gets a MeetRow, and every other route gets a
        // ConnectRowShape driven by its wait state.
        when (val route = proposal.route) {
          is MeetProposal.Route.Coding -> {
            // The subline is the live proof when there is one, else the model's reason (if not empty).
            MeetRow(
                isA = proposalGlyph(route),
                named = proposal.name,
                subline = proof ?: proposal.reason.takeIf { it.isNotEmpty() },
                proven = proof != null,
                title = { proposalTitle(proposal) },
                actions = {
                  proposalActions(
                      reads, app, proposal, directory, model, wait, scope, session,
                      connecting, asked, opened, now, rev, website,
                  )
                },
              )
            // While the row doesn't read yet, show the matching coding account if it is waiting.
            if (!reads) {
              // The account is matched by vendor against the proposal's coding vendor, and the
              // first match wins, so with two accounts of one vendor only the first can ever be
              // shown.
              val account = directory.value.codingAccounts.firstOrNull { it.vendor == proposal.codingVendor }
              // Nothing is drawn when no account matches or when the match isn't waiting.
              account?.takeIf { it.isWaiting }?.let { CodingAccountWaiting(it) }
            }
          }
          else -> {
          // The wait state is computed once per row and shared by the header and the trailing
          // control, so both agree on whether the row has stalled.
          val waitState = waitOf(facts, wait, rev, asked, opened, directory, told, now, proposal)
          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ConnectRowShape(
              proposal = proposal,
              title = proposal.name,
              content = { proposalHeader(waitState, route, wait, proof, proposal) },
              trailing = {
                connectRowActions(
                  reads, route, waitState, proposal, model, wait, scope, session, app, directory,
                  connecting = connecting,
                  asked = asked,
                  opened = opened,
                  now = now,
                  rev = rev,
                  website = website,
                )
              },
            )
            // A native pick the user was asked to connect shows its sign-in steps until the row reads.
            if (route is MeetProposal.Route.Native && route.connector in asked.value && !reads) {
              // Sign-ins are matched on id.kind equal to the route's connector; if nothing
              // matches, nothing is drawn under the row.
              val account = directory.value.signIns.firstOrNull { it.id.kind == route.connector }
              account?.let { MeetSignInSteps(it) }
            }
          }
          }
        }
      }
      // One quiet expander, present exactly while rows were held back.
      if (list.more > 0) Text(
        text = stringResource(R.string.meet_apps_more),
        style = RelayType.meta.copy(fontWeight = FontWeight.Medium),
        color = Palette.inkMid,
        textAlign = TextAlign.Center,
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 44.dp)
          .tapClickable("meet.apps.more", ControlKind.SET, role = Role.Button) { expanded.value = true }
          .padding(vertical = 12.dp),
      )
    }
  }
}

/** A proposal's row in a meet card: its mark, its title and the line under it, and its control. */
@Composable
internal fun MeetRow(
    isA: ImageVector?,
    named: String,
    subline: String?,
    proven: Boolean,
    title: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    // With mergeDescendants, accessibility services read the whole row as one node described by
    // the proposal's name. The minimum height of 44 dp keeps a usable touch target.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).semantics(mergeDescendants = true) { contentDescription = named },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null glyph leaves no slot for the mark, so the text column starts at the row's edge
        // plus its 12 dp padding.
        isA?.let { Icon(it, contentDescription = null, modifier = Modifier.size(28.dp), tint = Palette.ink) }
        // weight(1f) gives the text whatever width the control leaves, which pushes the actions to
        // the trailing edge.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            title()
            // proven picks the checked ProvenLine over the muted meta text. A null subline draws
            // nothing, so the title stands alone.
            subline?.let { line -> if (proven) ProvenLine(line) else Text(line, color = Palette.inkMid, style = RelayType.meta) }
        }
        actions()
    }
}

/** The mark a coding plan's row wears. */
internal fun proposalGlyph(route: MeetProposal.Route.Coding): ImageVector = Icons.Outlined.Code

/** A proposal's name, as its row's title. */
@Composable
internal fun proposalTitle(proposal: MeetProposal) {
    Text(proposal.name, color = Palette.ink, style = RelayType.rowTitle)
}

/** A coding row's control: the connected word once it reads, else the connect pill. */
@Composable
internal fun proposalActions(
    reads: Boolean,
    app: RelayApplication,
    proposal: MeetProposal,
    directory: State<ConnectorDirectory>,
    model: FirstConversationModel,
    wait: ConnectWait,
    scope: CoroutineScope,
    session: YourAISession,
    connecting: MutableState<MeetProposal?>,
    asked: MutableState<Set<String>>,
    opened: MutableState<Set<String>>,
    now: MutableLongState,
    rev: MutableIntState,
    website: MutableState<MeetProposal?>,
) {
    // Once the row reads, only the connected word is composed; the early return keeps the connect
    // pill from appearing beside it.
    if (reads) {
        ConnectedWord()
        return
    }
    // A click hands the proposal and every shared state to open. These are the same states the
    // connect rows receive.
    AppsConnect(proposal, null) {
        open(model, app, connecting, wait, scope, asked, opened, now, rev, session, website, directory, proposal)
    }
}

/** The line under a connect row: the wait's refusal once it stalls, else the proof, else why. */
@Composable
internal fun proposalHeader(
    state: ConnectWait.State,
    route: MeetProposal.Route,
    wait: ConnectWait,
    proof: String?,
    proposal: MeetProposal,
) {
    // Only a Native route has a connector. For any other route this stays null, so the stalled
    // branch can't be taken.
    val connector = (route as? MeetProposal.Route.Native)?.connector
    // Branches are checked in order and only the first that holds draws. A stalled Native wait
    // beats a proof, which beats the reason. For example, a stalled Native row with a proof shows
    // the wait's line, not the check. With none of the three, no line is drawn.
    when {
        state == ConnectWait.State.STALLED && connector != null ->
            Text(said(wait.line(connector)), color = Palette.live, style = RelayType.meta)
        proof != null -> ProvenLine(proof)
        proposal.reason.isNotEmpty() -> Text(proposal.reason, color = Palette.inkMid, style = RelayType.meta)
    }
}

/** A connect row's control; see [AppsCardLambda]. */
@Composable
internal fun connectRowActions(
    reads: Boolean,
    route: MeetProposal.Route,
    state: ConnectWait.State,
    proposal: MeetProposal,
    model: FirstConversationModel,
    wait: ConnectWait,
    scope: CoroutineScope,
    session: YourAISession,
    app: RelayApplication,
    directory: State<ConnectorDirectory>,
    connecting: MutableState<MeetProposal?>,
    asked: MutableState<Set<String>>,
    opened: MutableState<Set<String>>,
    now: MutableLongState,
    rev: MutableIntState,
    website: MutableState<MeetProposal?>,
) = AppsCardLambda(reads, route, state, proposal, model, wait, scope, session, app, directory, connecting, asked, opened, now, rev, website)()

/** A coding account's sign-in while it waits: the code to type and the page to type it on. */
@Composable
internal fun CodingAccountWaiting(account: CodingAccountRow) {
    // The context is read here, during composition, because the click lambda runs outside
    // composition and can't read LocalContext itself.
    val context = LocalContext.current
    // A start padding of 40 dp puts the block under the row's text: the 28 dp mark plus the 12 dp
    // gap.
    Column(modifier = Modifier.padding(start = 40.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty code draws nothing. Monospace on one unwrapped line keeps the code as typed,
        // and SelectionContainer lets the user copy it.
        if (account.code.isNotEmpty()) {
            SelectionContainer {
                Text(account.code, color = Palette.ink, style = RelayType.headline.copy(fontFamily = FontFamily.Monospace), maxLines = 1, softWrap = false)
            }
        }
        // The sign-in pill appears only when the account has a page to open. That page is opened
        // for the SignIn purpose within the Connector auth flow.
        account.openURL?.let { url ->
            MeetPill(
                stringResource(R.string.accounts_sign_in_with, account.label),
                id = "meet.apps.account_open",
                kind = ControlKind.LEAVE,
                item = account.vendor,
                onClick = { LinkPlaces.open(context, url, LinkDestination.Purpose.SignIn(), AuthSessions.Flow.Connector) },
            )
        }
    }
}

/** A line that stands proven: a check before its words. */
@Composable
internal fun ProvenLine(line: String) {
    // Top alignment, together with the 2 dp top padding on the 14 dp check, keeps the mark level
    // with the first line when the words wrap. The check has no description because the words
    // carry the meaning.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(14.dp).padding(top = 2.dp), tint = Palette.ink)
        Text(line, color = Palette.ink, style = RelayType.meta)
    }
}

/** The apps card's body: the intro, the rows and the "more" expander; see [AppsCardContent]. */
@Composable
internal fun AppsCardBody(
    card: MeetCard.Apps,
    model: FirstConversationModel,
    visibleRows: MeetApps.Rows,
    facts: MeetAppsFacts,
    expanded: MutableState<Boolean>,
    proofs: State<MeetAppsProofs>,
    told: State<List<String>>,
    application: RelayApplication,
    directory: State<ConnectorDirectory>,
    yourAI: YourAISession,
    wait: ConnectWait,
    scope: CoroutineScope,
    rev: MutableIntState,
    now: MutableLongState,
    sheet: MutableState<MeetProposal?>,
    asked: MutableState<Set<String>>,
    opened: MutableState<Set<String>>,
    websiteSheet: MutableState<MeetProposal?>,
) = AppsCardContent(
    card, visibleRows, facts, expanded, proofs, told, application, directory, model, wait, scope, yourAI,
    sheet, asked, opened, now, rev, websiteSheet,
)()
