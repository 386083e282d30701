package glass.relay.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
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
import glass.relay.bridge.meet.getCodingVendor

import kotlinx.coroutines.CoroutineScope

/**
 * Renders the apps card from state passed in by the caller; it holds no state of its own, so every
 * change comes through these holders.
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
  @Composable
  operator fun invoke() {
    Column(
        modifier = Modifier.fillMaxWidth().animateContentSize(tween(200)),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      // The intro is optional; when null, the first row sits at the top.
      card.intro?.let {
        Text(
            text = it,
            color = Palette.ink,
            style = RelayType.body,
            modifier = Modifier.fillMaxWidth(),
          )
      }
      // Rows draw in list order; rows held back are only counted in list.more and never drawn
      // here.
      for (proposal in list.rows) {
        // The recorded proof line for this row, if there is one.
        val proof = proofs.value.rows[proposal.id]
        // Whether this row already reads, given the facts and what the model was told.
        val reads = MeetApps.reads(proposal, facts, told.value)
        // Coding routes use the simpler MeetRow; every other route goes through the connect flow
        // with a wait state.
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
              // Only the first account for the vendor counts; with none, nothing extra is shown.
              val account = directory.value.codingAccounts.firstOrNull { it.vendor == proposal.getCodingVendor() }
              account?.takeIf { it.isWaiting() }?.let { CodingAccountWaiting(it) }
            }
          }
          else -> {
          // Computed once per row so the header and the actions show the same wait state.
          val waitState = waitOf(facts, wait, rev, asked, opened, directory, told, now, proposal)
          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ConnectRowShape(
              proposal = proposal,
              named = proposal.name,
              subline = { proposalHeader(waitState, route, wait, proof, proposal) },
              actions = {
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
              // The first sign-in whose kind matches the connector is used; if none matches, no
              // steps are shown.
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
