package glass.relay.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import glass.relay.app.RelayApplication
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.yourai.YourAISession
import glass.relay.bridge.accounts.ConnectedApp
import glass.relay.bridge.accounts.ConnectorDirectory
import glass.relay.bridge.meet.MeetSmarter
import glass.relay.bridge.meet.ConnectWait
import glass.relay.bridge.meet.MeetApps
import glass.relay.bridge.meet.MeetAppsFacts
import glass.relay.bridge.meet.MeetProposal
import glass.relay.bridge.meet.codingVendor
import glass.relay.bridge.meet.isConnected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingProposal(state: MutableState<MeetProposal?>): MeetProposal? = state.value

private fun readCurrentProposal(state: MutableState<MeetProposal?>): MeetProposal? = state.value

fun readConnectedApps(state: MutableState<Set<String>>): Set<String> = state.value

private fun readAskedApps(state: MutableState<Set<String>>): Set<String> = state.value

private fun readPendingApps(state: MutableState<Set<String>>): Set<String> = state.value

private fun readRevision(state: MutableIntState): Int = state.intValue

private fun readTimestamp(state: MutableLongState): Long = state.longValue

private fun writeConnectedApps(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun writeAskedApps(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun writeRevision(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeTimestamp(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun writeComposioProposal(state: MutableState<MeetProposal?>, value: MeetProposal?) {
    state.value = value
}

private fun writeSiteProposal(state: MutableState<MeetProposal?>, value: MeetProposal?) {
    state.value = value
}

private fun connectorDirectoryOf(state: State<ConnectorDirectory>): ConnectorDirectory = state.value

private fun signedInKinds(state: State<List<String>>): List<String> = state.value

/**
 * What [directory] reports as connected, in the form the meet matches its proposals against:
 * the active apps' toolkits, the connectors' kinds, the connected coding vendors and the saved
 * sites' hosts.
 */
fun appsFacts(directory: ConnectorDirectory): MeetAppsFacts = MeetAppsFacts(
    toolkits = directory.apps.filter { it.status == ConnectedApp.Status.Active }.map { it.toolkit },
    connectors = directory.connected.map { it.id.kind },
    coding = directory.codingAccounts.filter { it.isConnected }.mapNotNull { MeetSmarter.vendor(it.vendor) },
    sites = directory.sites.map { it.host },
)

/**
 * Read the asked-connect wait for [proposal], if one is in flight.
 */
fun waitOf(
    facts: MeetAppsFacts,
    connectWait: ConnectWait,
    tick: MutableIntState,
    connected: MutableState<Set<String>>,
    asked: MutableState<Set<String>>,
    directory: State<ConnectorDirectory>,
    signedIn: State<List<String>>,
    askedAt: MutableLongState,
    proposal: MeetProposal,
): ConnectWait.State {
    // Read the revision so that bumping it makes callers read the wait again.
    readRevision(tick)
    // Only native routes ask through ConnectWait; every other route has no wait.
    val route = proposal.route as? MeetProposal.Route.Native ?: return ConnectWait.State.IDLE
    // A native route without a connector has nothing to wait on.
    val provider = route.connector ?: return ConnectWait.State.IDLE
    // Only a connector that was asked for, and not since cleared, has a wait.
    if (provider !in readConnectedApps(connected) || provider in readAskedApps(asked)) {
        return ConnectWait.State.IDLE
    }
    // A sign-in row that is already waiting, or an app the facts already read,
    // needs no wait of its own.
    val directly = connectorDirectoryOf(directory).signIns.firstOrNull { it.id.kind == provider }
    if (directly?.isWaiting == true) return ConnectWait.State.IDLE
    if (MeetApps.reads(proposal, facts, signedInKinds(signedIn))) return ConnectWait.State.IDLE
    // askedAt holds the time of the latest ask of any provider, so a newer ask restarts this clock
    // too.
    return connectWait.state(provider, readTimestamp(askedAt))
}

/** Ask YourAI to connect [provider] and start its wait. */
private fun askApp(
    connectWait: ConnectWait,
    scope: CoroutineScope,
    connected: MutableState<Set<String>>,
    asked: MutableState<Set<String>>,
    askedAt: MutableLongState,
    tick: MutableIntState,
    yourAI: YourAISession,
    provider: String,
) {
    // Entering the connected set and leaving the asked set together is what makes waitOf stop
    // returning IDLE for this provider.
    writeConnectedApps(connected, readConnectedApps(connected) + provider)
    writeAskedApps(asked, readAskedApps(asked) - provider)
    // One timestamp feeds both the ask and any later refusal, so the refusal points at this exact
    // ask.
    val now = ConnectWait.nowMs()
    writeTimestamp(askedAt, now)
    connectWait.ask(provider, now)
    // Bump the revision so rows read the new wait.
    writeRevision(tick, readRevision(tick) + 1)
    // A null reason leaves the wait running until it is cleared some other way.
    scope.launch {
        val reason = yourAI.connectForMeeting(provider) ?: return@launch
        // A returned reason marks the ask as refused.
        connectWait.refuse(provider, reason, now)
        // Moving askedAt to the refusal time restarts the wait clock from the refusal.
        writeTimestamp(askedAt, ConnectWait.nowMs())
        // Bumped only after the refusal is recorded, so rows re-reading the wait see it.
        writeRevision(tick, readRevision(tick) + 1)
    }
}

/** Start connecting [proposal] the way its route asks. */
fun open(
    navigation: FirstConversationModel,
    app: RelayApplication,
    composioProposal: MutableState<MeetProposal?>,
    connectWait: ConnectWait,
    scope: CoroutineScope,
    connected: MutableState<Set<String>>,
    asked: MutableState<Set<String>>,
    askedAt: MutableLongState,
    tick: MutableIntState,
    yourAI: YourAISession,
    siteProposal: MutableState<MeetProposal?>,
    directory: State<ConnectorDirectory>,
    proposal: MeetProposal,
) {
    // Every route, even Finance and None, records the ask before any route-specific step.
    navigation.connectAsked(proposal)
    when (val route = proposal.route) {
        is MeetProposal.Route.Composio -> writeComposioProposal(composioProposal, proposal)
        is MeetProposal.Route.Site -> writeSiteProposal(siteProposal, proposal)
        is MeetProposal.Route.Native ->
            askApp(connectWait, scope, connected, asked, askedAt, tick, yourAI, route.connector)
        is MeetProposal.Route.Coding -> connectAction(app, connectorDirectoryOf(directory), proposal)?.invoke()
        is MeetProposal.Route.Finance, MeetProposal.Route.None -> Unit
    }
}

/**
 * What starts the sign-in of the coding plan [proposal] installs: the listed account of its
 * vendor, connected through the box. Null when the vendor is unknown or no such account is listed.
 */
private fun connectAction(app: RelayApplication, directory: ConnectorDirectory, proposal: MeetProposal): (() -> Unit)? {
    val vendor = proposal.codingVendor ?: return null
    val account = directory.codingAccounts.firstOrNull { MeetSmarter.vendor(it.vendor) == vendor } ?: return null
    return { app.yourAI.connectAccount(account) }
}

/** Clear the Composio proposal and follow the sign-in until the app connects. */
internal fun composioSignInDone(
    yourAI: YourAISession,
    proposal: MeetProposal,
    composioProposal: MutableState<MeetProposal?>,
) {
    writeComposioProposal(composioProposal, null)
    yourAI.followSignIn(proposal.name) { isComposioConnected(yourAI, proposal) }
}

/** Clear the site proposal and follow the sign-in until the app connects. */
internal fun siteSignInDone(
    yourAI: YourAISession,
    proposal: MeetProposal,
    siteProposal: MutableState<MeetProposal?>,
) {
    writeSiteProposal(siteProposal, null)
    yourAI.followSignIn(proposal.name) { isSiteConnected(yourAI, proposal) }
}

/**
 * Reads connectors.value on every call, so a repeated check sees connectors that arrived after the
 * sign-in began.
 */
private fun isSiteConnected(yourAI: YourAISession, proposal: MeetProposal): Boolean =
    proposal.isConnected(appsFacts(yourAI.connectors.value))

private fun isComposioConnected(yourAI: YourAISession, proposal: MeetProposal): Boolean =
    proposal.isConnected(appsFacts(yourAI.connectors.value))

internal fun meetConnectRowState(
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

internal fun connectRowSignIn(session: YourAISession, proposal: MeetProposal, shown: MutableState<Boolean>): Unit {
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
