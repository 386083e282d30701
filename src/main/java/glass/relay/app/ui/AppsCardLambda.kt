/*
 * Decides what a meet proposal's apps card shows and wires up its connect action. The caller
 * builds this class with the route, the wait state and shared Compose state holders, then invokes
 * it during composition. Proposals that only read stop at the connected word. Native routes then
 * branch on the wait state. Every connect button forwards the same holders and the proposal to
 * open.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.yourai.YourAISession
import glass.relay.bridge.accounts.ConnectorDirectory
import glass.relay.bridge.meet.ConnectWait
import glass.relay.bridge.meet.MeetProposal
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps every argument that open needs, so each button's callback can hand them on unchanged. The
 * mutable holders are references, so writes to them are seen wherever the same holders are read.
 */
internal class AppsCardLambda(
    private val reads: Boolean,
    private val route: MeetProposal.Route,
    private val state: ConnectWait.State,
    private val proposal: MeetProposal,
    private val model: FirstConversationModel,
    private val wait: ConnectWait,
    private val scope: CoroutineScope,
    private val session: YourAISession,
    private val app: RelayApplication,
    private val directory: State<ConnectorDirectory>,
    private val connecting: MutableState<MeetProposal?>,
    private val asked: MutableState<Set<String>>,
    private val opened: MutableState<Set<String>>,
    private val now: MutableLongState,
    private val rev: MutableIntState,
    private val website: MutableState<MeetProposal?>,
) {
    /**
     * Must run inside composition because it calls composables and stringResource.
     */
    @Composable
    operator fun invoke() {
        // A proposal that only reads shows the connected word instead of a connect button.
        if (reads) {
            ConnectedWord()
            return
        }
        // Only Native, Composio and Site routes get content; any other route renders nothing.
        when (route) {
            is MeetProposal.Route.Native -> when (state) {
                // While a native connect is waiting, a spinner stands in place of the button, so
                // no connect action is offered.
                ConnectWait.State.WAITING -> RowSpinner()
                ConnectWait.State.STALLED -> {
                    // A stalled wait keeps the same connect action but labels the button with the
                    // try-again string.
                    val retry = stringResource(R.string.connect_try_again)
                    AppsConnect(proposal, label = retry, onConnect = {
                        open(model, app, connecting, wait, scope, asked, opened, now, rev, session, website, directory, proposal)
                    })
                }
                // An idle native route passes a null label and otherwise matches the stalled case.
                ConnectWait.State.IDLE ->
                    AppsConnect(proposal, label = null, onConnect = {
                        open(model, app, connecting, wait, scope, asked, opened, now, rev, session, website, directory, proposal)
                    })
            }
            is MeetProposal.Route.Composio, is MeetProposal.Route.Site ->
                AppsConnect(proposal, label = null, onConnect = {
                    open(model, app, connecting, wait, scope, asked, opened, now, rev, session, website, directory, proposal)
                })
            else -> Unit
        }
    }
}
