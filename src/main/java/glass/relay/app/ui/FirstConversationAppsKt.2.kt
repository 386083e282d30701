package glass.relay.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.yourai.YourAISession
import glass.relay.bridge.accounts.ConnectorDirectory
import glass.relay.bridge.meet.ConnectWait
import glass.relay.bridge.meet.MeetProposal
import glass.relay.bridge.meet.isConnected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun meetConnectRowState(
    hidden: Boolean,
    kind: String?,
    wait: ConnectWait,
    revision: MutableIntState,
    waiting: MutableState<Boolean>,
    answered: MutableState<Boolean>,
    connectors: State<ConnectorDirectory>,
    now: MutableLongState
): ConnectWait.State {
    // Reading revision ties the caller's recomposition to changes of the wait.
    revision.intValue
    // Any one of these keeps the row idle, so hidden wins even while a wait is pending.
    if (hidden || !waiting.value || answered.value || kind == null) return ConnectWait.State.IDLE
    // A sign-in row of this kind that is still waiting keeps the row idle.
    val row = connectors.value.signIns.firstOrNull { it.id.kind == kind }
    if (row != null && row.isWaiting) return ConnectWait.State.IDLE
    return wait.state(kind, now.longValue)
}

internal fun meetConnectRowAsk(
    wait: ConnectWait,
    scope: CoroutineScope,
    waiting: MutableState<Boolean>,
    answered: MutableState<Boolean>,
    now: MutableLongState,
    revision: MutableIntState,
    session: YourAISession,
    kind: String
) {
    waiting.value = true
    // Clearing answered lets the row leave idle again for this new ask.
    answered.value = false
    // One timestamp serves as the shown time, the ask time and, captured by the coroutine, the
    // time passed to refuse, so all three name the same ask.
    val asked = ConnectWait.nowMs()
    now.longValue = asked
    wait.ask(kind, asked)
    revision.intValue = revision.intValue + 1
    scope.launch {
        // A null reply ends here, so no refusal is recorded and the revision is not bumped.
        val said = session.connectForMeeting(kind) ?: return@launch
        wait.refuse(kind, said, asked)
        now.longValue = ConnectWait.nowMs()
        revision.intValue = revision.intValue + 1
    }
}

internal fun meetConnectRowAskedHere(model: FirstConversationModel, proposal: MeetProposal, onAsked: () -> Unit) {
    model.connectAsked(proposal)
    onAsked()
}

private fun connectRowSignIn(session: YourAISession, proposal: MeetProposal, shown: MutableState<Boolean>): Unit {
    shown.value = false
    // The check reads the connectors each time it runs.
    session.followSignIn(proposal.name) {
        proposal.isConnected(appsFacts(session.connectors.value))
    }
}

private fun connectRowSignInRetry(session: YourAISession, proposal: MeetProposal, shown: MutableState<Boolean>): Unit {
    shown.value = false
    session.followSignIn(proposal.name) {
        proposal.isConnected(appsFacts(session.connectors.value))
    }
}
