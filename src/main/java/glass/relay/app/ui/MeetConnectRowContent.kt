/*
 * Picks the trailing control of a meet proposal's connect row. A connected row shows a word. A
 * Composio or Site route shows a connect button that sets the composio or website flag through
 * meetConnectRowAskedHere. A row with a connector gets its ConnectWait state from
 * meetConnectRowState and shows a spinner, a "try again" button or a plain button; both buttons
 * start meetConnectRowAsk with the shared wait, asked, opened, now and rev holders.
 * MeetConnectButtons builds the class and invokes it at once in the same composition.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.yourai.YourAISession
import glass.relay.bridge.accounts.ConnectorDirectory
import glass.relay.bridge.meet.ConnectWait
import glass.relay.bridge.meet.MeetProposal

import kotlinx.coroutines.CoroutineScope

private class MeetConnectRowContent(
    private val connected: Boolean,
    private val proposal: MeetProposal,
    private val model: FirstConversationModel,
    private val connector: String?,
    private val wait: ConnectWait,
    private val scope: CoroutineScope,
    private val session: YourAISession,
    private val composio: MutableState<Boolean>,
    private val rev: MutableIntState,
    private val asked: MutableState<Boolean>,
    private val opened: MutableState<Boolean>,
    private val directory: State<ConnectorDirectory>,
    private val now: MutableLongState,
    private val website: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The branch order matters. Connected wins over everything. A Composio route wins even
        // when a connector is named. A Site route is reached only when the connector is null. If
        // no branch matches, nothing is drawn.
        when {
            connected -> ConnectedWord()

            proposal.route is MeetProposal.Route.Composio -> TimeBackConnect(
                proposal = proposal,
                label = null,
                onConnect = remember(model, proposal) { { meetConnectRowAskedHere(model, proposal) { composio.value = true } } },
            )

            connector != null -> {
                // The wait state is computed again on every composition from the passed holders,
                // so a change in rev, now, asked or opened can move the row between spinner and
                // buttons.
                when (meetConnectRowState(connected, connector, wait, rev, asked, opened, directory, now)) {
                    ConnectWait.State.WAITING -> RowSpinner()

                    ConnectWait.State.STALLED -> TimeBackConnect(
                        proposal = proposal,
                        label = stringResource(R.string.connect_try_again),
                        onConnect = remember(model, proposal, wait, scope, session, connector) {
                            { meetConnectRowAskedHere(model, proposal) { askStalled(connector) } }
                        },
                    )

                    ConnectWait.State.IDLE -> TimeBackConnect(
                        proposal = proposal,
                        label = null,
                        onConnect = remember(model, proposal, wait, scope, session, connector) {
                            { meetConnectRowAskedHere(model, proposal) { askIdle(connector) } }
                        },
                    )
                }
            }

            proposal.route is MeetProposal.Route.Site -> TimeBackConnect(
                proposal = proposal,
                label = null,
                onConnect = remember(model, proposal) { { meetConnectRowAskedHere(model, proposal) { website.value = true } } },
            )
        }
    }

    /**
     * askStalled and askIdle make the same call with the same arguments; the two names only tell
     * the STALLED and IDLE branches apart.
     */
    private fun askStalled(connector: String) {
        meetConnectRowAsk(wait, scope, asked, opened, now, rev, session, connector)
    }

    private fun askIdle(connector: String) {
        meetConnectRowAsk(wait, scope, asked, opened, now, rev, session, connector)
    }
}

/** The trailing control of a proposal's connect row; see [MeetConnectRowContent]. */
@Composable
internal fun MeetConnectButtons(
    connected: Boolean,
    proposal: MeetProposal,
    model: FirstConversationModel,
    connector: String?,
    wait: ConnectWait,
    scope: CoroutineScope,
    session: YourAISession,
    composio: MutableState<Boolean>,
    rev: MutableIntState,
    asked: MutableState<Boolean>,
    opened: MutableState<Boolean>,
    directory: State<ConnectorDirectory>,
    now: MutableLongState,
    website: MutableState<Boolean>,
) = MeetConnectRowContent(connected, proposal, model, connector, wait, scope, session, composio, rev, asked, opened, directory, now, website)()
