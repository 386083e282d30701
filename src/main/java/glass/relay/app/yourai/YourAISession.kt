package glass.relay.app.yourai

import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.openlink.LinkPlaces
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.account.Authorization
import glass.relay.bridge.account.UrlConnectionTransport
import glass.relay.bridge.accounts.AccountsErrand
import glass.relay.bridge.accounts.CodingAccountRow
import glass.relay.bridge.accounts.ConnectedApp
import glass.relay.bridge.accounts.ConnectorCatalogRow
import glass.relay.bridge.accounts.ConnectorDirectory
import glass.relay.bridge.accounts.ConnectorID
import glass.relay.bridge.accounts.ConnectorProposalRow
import glass.relay.bridge.accounts.ConnectorRow
import glass.relay.bridge.accounts.ConnectorVerb
import glass.relay.bridge.accounts.OAuthReturn
import glass.relay.bridge.accounts.Said
import glass.relay.bridge.accounts.SavedSite
import glass.relay.bridge.accounts.SignInConnect
import glass.relay.bridge.accounts.StandingAllow
import glass.relay.bridge.accounts.WebsiteSignIn
import glass.relay.bridge.box.BoxPairingRecovery
import glass.relay.bridge.computers.ComputerBook
import glass.relay.bridge.computers.ComputerLearnCommand
import glass.relay.bridge.computers.ComputerLearningBook
import glass.relay.bridge.computers.ComputerRemoval
import glass.relay.bridge.computers.ComputerVerb
import glass.relay.bridge.computers.MachineJoinRow
import glass.relay.bridge.conversation.SecretText
import glass.relay.bridge.diagnostics.AuthSessions
import glass.relay.bridge.diagnostics.ErrandTrail
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.link.AppLink
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.LinkException
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.meet.ConnectPoll
import glass.relay.bridge.meet.ConnectWait
import glass.relay.bridge.meet.expire
import glass.relay.bridge.onboarding.OnboardingHome
import glass.relay.bridge.openlink.LinkDestination
import glass.relay.bridge.yourai.AnswerMode
import glass.relay.bridge.yourai.AnswerState
import glass.relay.bridge.yourai.BoxLinkStatus
import glass.relay.bridge.yourai.PhonesCommand
import glass.relay.bridge.yourai.PhonesState

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

import org.json.JSONObject

/**
 * The app's live face to the paired box: the spoken-answer mode, the answering-phone list, the
 * computer book, the connector directory, and the errands riding on each. It implements
 * [AppLink.User], so the link hands it the live relayd connection on attach and takes it back on
 * detach, when every card goes back to empty.
 */
class YourAISession(
  private val app: RelayApplication,
  private val link: AppLink,
) : AppLink.User {

  private val _status = MutableStateFlow(BoxLinkStatus())
  val status: StateFlow<BoxLinkStatus> = _status
  private val _answers = MutableStateFlow(AnswerState())
  val answers: StateFlow<AnswerState> = _answers
  private val _phones = MutableStateFlow<PhonesState?>(null)
  val phones: StateFlow<PhonesState?> = _phones
  private val _phonesRefusal = MutableStateFlow<Refusal?>(null)
  val phonesRefusal: StateFlow<Refusal?> = _phonesRefusal
  private val _computers = MutableStateFlow(ComputerBook())
  val computers: StateFlow<ComputerBook> = _computers
  /** Computer learning, in flight. */
  private val _learning = MutableStateFlow(ComputerLearningBook())
  val learning: StateFlow<ComputerLearningBook> = _learning
  /** Computer removal, in flight. */
  private val _removal = MutableStateFlow(ComputerRemoval())
  val removal: StateFlow<ComputerRemoval> = _removal
  /** The connectors, the accounts, and the phone's own sites. One directory, as the box lists them. */
  private val _connectors = MutableStateFlow(ConnectorDirectory())
  val connectors: StateFlow<ConnectorDirectory> = _connectors
  /** The one accounts errand the phone is waiting on. */
  private val _errand = MutableStateFlow<AccountsErrand?>(null)
  val errand: StateFlow<AccountsErrand?> = _errand
  /** Standing allowances the box holds. */
  private val _standing = MutableStateFlow<List<StandingAllow>>(emptyList())
  val standing: StateFlow<List<StandingAllow>> = _standing

  /** Envelope ids of phone asks still waiting on an answer, so a refusal can be matched to one. */
  private val phonesAsks = HashSet<String>()

  data class Refusal(val message: String?)

  /** Guards [signIns], the sign-ins the phone is in the middle of with each connector. */
  private val signInLock = Any()
  private var signIns = SignInConnect()

  fun setAnswer(mode: AnswerMode) {
    val (next, body) = _answers.value.choosing(mode)
    _answers.value = next
    send("answer.set", body)
  }

  /** Ask the box for the phones standing between it and the user. False means there was no link. */
  fun loadPhones(): Boolean {
    // send returns the envelope id, or null when no link is held.
    val id = send("phones.request", JSONObject()) ?: return false
    synchronized(phonesAsks) { phonesAsks.add(id) }
    return true
  }

  /** Drop one phone. */
  fun disconnectPhone(install: String) = phonesCommand(PhonesCommand.disconnect(install))
  fun allowPhone(install: String) = phonesCommand(PhonesCommand.allow(install))

  private fun phonesCommand(body: JSONObject) {
    // A new command clears the previous refusal so it is not shown against this one.
    _phonesRefusal.value = null
    send("phones.command", body)?.let { id -> synchronized(phonesAsks) { phonesAsks.add(id) } }
  }

  /** Send a learn command while the link is open, and record it as asked or as unsent. */
  fun learnOnComputer(computer: String, command: ComputerLearnCommand) {
    // A held link that is not yet Open records the command as unsent instead of asked, so the
    // learning book never waits on an unsent envelope.
    val request = if (held?.currentState == RelaydLink.State.Open) {
      send("computer.command", command.payload(computer))
    } else {
      null
    }
    _learning.update {
      if (request == null) it.unsent(computer) else it.asked(command, computer, request)
    }
  }

  /** Start removal only while the link is open; otherwise record it as unsent. */
  fun removeComputer(computer: String) {
    val request = if (held?.currentState == RelaydLink.State.Open) {
      send("computer.command", ComputerRemoval.payload(computer))
    } else {
      null
    }
    _removal.update {
      if (request == null) it.unsent(computer) else it.asked(computer, request)
    }
  }

  /** The user left the removal of [computer]. */
  fun leftComputerRemoval(computer: String) {
    _removal.update { it.left(computer) }
  }

  /** Ask which computers the box knows. No-op if there is no live route. */
  fun askComputers() {
    send("computer.command", ComputerVerb.List.payload())
  }

  /** Ask the box for its connector directory. No-op if there is no live route, like [askComputers]. */
  fun askConnectors() { send("connector.command", ConnectorDirectory.list()) }

  /** Ask the box about one computer, naming it. */
  fun openComputer(name: String) {
    send("computer.command", ComputerVerb.List.payload(name))
  }

  /** Allow one connector half on a computer. */
  fun allowOnComputer(computer: String, connector: String, half: String) {
    send("computer.command", ComputerVerb.Allow.payload(computer, connector, half))
  }

  /** Stop something this phone had allowed. */
  fun closeOnComputer(computer: String, connector: String, half: String) {
    send("computer.command", ComputerVerb.Close.payload(computer, connector, half))
  }

  fun closeComputer() = _computers.update { it.close() }

  /** Remember the choice and ask. */
  fun setBrowserTrust(computer: String, on: Boolean) {
    // Show it locally first; the box's answer arrives later through computer.list.
    _computers.update { it.trusting(computer, on) }
    send("computer.command", ComputerBook.trustPayload(computer, on))
  }

  /** Accept a laptop that asked to join. */
  fun approveMachine(join: MachineJoinRow) {
    send("connector.command", MachineJoinRow.approve(join.id))
  }

  fun denyMachine(join: MachineJoinRow) {
    send("connector.command", MachineJoinRow.deny(join.id))
  }

  private fun connectorList(envelope: RelayEnvelope) {
    // Decode from the post-update snapshot, not the pre-update _connectors.value.
    val merged = _connectors.updateAndGet { it.apply(envelope) }
    // The sign-in fold reads and replaces [signIns] as one step; each string it returns is opened
    // as a sign-in page after the lock is released.
    val lastError = synchronized(signInLock) {
      val folded = signIns.answered(merged.signIns, System.currentTimeMillis())
      signIns = folded.second
      folded.first
    }
    for (kind in lastError) openSignIn(kind)
    // The errand's sign-in link opens only once the directory shows it.
    val current = _errand.value
    if (current != null) {
      val (link, next) = current.apply(merged.apps, merged.sites, merged.signIns).takeLink()
      // Only a real change goes through [setErrand], so the errand trail records no repeats.
      if (next != current) setErrand(next)
      if (link != null) LinkPlaces.open(app, link, LinkDestination.Purpose.SignIn("glass.relay"), AuthSessions.Flow.Composio)
    }
  }

  /** Ask the box to search the catalog. */
  fun browse(query: String = "") {
    send("connector.command", ConnectorDirectory.browse(query))
  }

  /** Ask for the next page, if the directory has one to ask for. */
  fun loadMore() {
    var next: org.json.JSONObject? = null
    // The update lambda may run more than once under contention, so the request is only captured
    // here and sent after the update, never inside it. A null second half of the pair keeps the
    // directory as it was.
    _connectors.update { directory -> directory.nextPage()?.let { next = it.first; it.second ?: directory } ?: directory }
    next?.let { send("connector.command", it) }
  }

  private fun command(verb: ConnectorVerb, id: ConnectorID, reason: String? = null, account: String? = null) {
    send("connector.command", ConnectorDirectory.command(verb, id, reason, account))
  }

  fun accept(proposal: ConnectorProposalRow) = command(ConnectorVerb.Accept, proposal.id)
  fun dismiss(proposal: ConnectorProposalRow) = command(ConnectorVerb.Dismiss, proposal.id)
  fun revoke(row: ConnectorRow) = command(ConnectorVerb.Revoke, row.id)
  fun allowWrite(row: ConnectorRow) = command(ConnectorVerb.AllowWrite, row.id)

  /** Connect a catalog connector, reopen its pending sign-in, or ask the box for one. */
  fun connect(row: ConnectorCatalogRow, account: String? = null) {
    if (account != null) {
      command(ConnectorVerb.Connect, row.id, account = account)
      return
    }
    // The tap decision and the new sign-in state are taken under one lock so two quick taps cannot
    // both decide from the same old state.
    val tap = synchronized(signInLock) {
      val folded = signIns.tap(row.id.kind, _connectors.value.signIns, System.currentTimeMillis())
      signIns = folded.second
      folded.first
    }
    // Reopen opens the pending page again, Shown means one is already open so nothing happens, and
    // Ask sends a fresh connect.
    when (tap) {
      is SignInConnect.Tap.Reopen -> openSignIn(tap.url)
      is SignInConnect.Tap.Shown -> Unit
      SignInConnect.Tap.Ask -> command(ConnectorVerb.Connect, row.id)
    }
  }

  /** Open a sign-in page the box handed over. */
  private fun openSignIn(url: String) {
    LinkPlaces.open(app, url, LinkDestination.Purpose.SignIn(), AuthSessions.Flow.Connector)
  }

  fun addAccount(kind: String, account: String) = command(ConnectorVerb.Connect, ConnectorID(kind), account = account)

  /** Start the model account's sign-in. */
  fun connectAccount(row: CodingAccountRow): String? = send(
    "connector.command",
    ConnectorDirectory.account(ConnectorVerb.AccountConnect, row.vendor),
  )

  /** Send one code to the box. Without a link nothing is sent. */
  fun sendAccountCode(row: CodingAccountRow, code: SecretText) {
    ConnectorDirectory.accountCode(row.vendor, code)?.let { send("connector.command", it) }
  }
  fun cancelAccount(row: CodingAccountRow): String? = send(
    "connector.command",
    ConnectorDirectory.account(ConnectorVerb.AccountCancel, row.vendor),
  )
  /** Disconnect one plan sign-in. */
  fun disconnectAccount(row: CodingAccountRow, plan: String = ""): String? = send(
    "connector.command",
    ConnectorDirectory.account(ConnectorVerb.AccountDisconnect, row.vendor, plan = plan),
  )

  /** Starting one errand replaces the previous one: the list has one promise row. */
  fun connectApp(toolkit: String) = startErrand(
    AccountsErrand.Act.AppConnect(toolkit),
    ConnectorDirectory.app(ConnectorVerb.AppConnect, toolkit),
  )

  fun disconnectApp(app: ConnectedApp) = startErrand(
    AccountsErrand.Act.AppDisconnect(app.toolkit),
    ConnectorDirectory.app(ConnectorVerb.AppDisconnect, app.toolkit),
  )

  fun removeSite(site: SavedSite) = startErrand(
    AccountsErrand.Act.SiteRemove(site.id.kind),
    ConnectorDirectory.siteRemove(site),
  )

  /**
   * Save one website sign-in to the box. [password] is cleared at once when the site has no host.
   */
  fun saveWebsite(site: String, username: String, password: SecretText) {
    // With no host, the password is cleared and no errand is recorded.
    val host = WebsiteSignIn.host(site) ?: run { password.clear(); return }
    val body = ConnectorDirectory.siteAdd(site, username, password) ?: return
    // The site is only sent while the link is Open; otherwise the errand is recorded as unsent
    // with no envelope.
    val id = held?.takeIf { it.currentState == RelaydLink.State.Open }
      ?.sendRealtime("connector.command", body)
    setErrand(
      if (id == null) AccountsErrand.unsent(AccountsErrand.Act.SiteAdd(host, null))
      else AccountsErrand.siteAdd(host, _connectors.value.sites, id),
    )
    if (id != null) expireErrand(id)
  }

  private fun startErrand(act: AccountsErrand.Act, payload: JSONObject?) {
    val body = payload ?: return
    val id = held?.takeIf { it.currentState == RelaydLink.State.Open }?.send("connector.command", body)
    setErrand(if (id == null) AccountsErrand.unsent(act) else AccountsErrand(act, id))
    // Only a sent errand gets a timer; an unsent one stays until the user clears it or another
    // replaces it.
    if (id != null) expireErrand(id)
  }

  private fun expireErrand(envelope: String) {
    waits.launch {
      // The extra 50 ms puts the wake-up past the 15 s patience, so [expire] sees a deadline that
      // has already passed rather than one at the edge.
      delay(ERRAND_PATIENCE_MS + 50L)
      val waiting = _errand.value ?: return@launch
      // A later errand has replaced this one, so its own timer decides; an old timer must not
      // expire a newer errand.
      if (waiting.envelope != envelope) return@launch
      val verdict = waiting.expire(System.currentTimeMillis()) ?: return@launch
      // With 15,000 ms this logs as 15 s.
      Diag.i("RelayAccounts", "no answer to a connect in ${ERRAND_PATIENCE_MS / 1000} s")
      setErrand(verdict)
    }
  }

  /**
   * Ask the box to connect one connector and wait for its answer. Null means there was no link, the
   * box accepted, or it did not answer in time; otherwise the box's refusal.
   */
  suspend fun connectForMeeting(connector: String): Said? =
    held?.send("connector.command", ConnectorDirectory.command(ConnectorVerb.Connect, ConnectorID(connector)))
      ?.let { envelope ->
        val promise = CompletableDeferred<Said?>()
        meetingConnects[envelope] = promise
        // On timeout this yields null, and the entry is removed either way, so a late ack or
        // refusal finds no wait and falls through.
        withTimeoutOrNull(ERRAND_PATIENCE_MS) { promise.await() }
          .also { meetingConnects.remove(envelope) }
      }
      ?.also { Diag.i("RelayAccounts", "the box refused connecting $connector") }

  /**
   * After a sign-in closes, ask what is connected every 2 s until [ConnectPoll] says to stop.
   */
  fun followSignIn(what: String, connected: () -> Boolean) {
    val closed = System.currentTimeMillis()
    // Only one follow-up runs at a time; a new sign-in closing cancels the previous one.
    signInFollow?.cancel()
    Diag.i("RelayAccounts", "$what's sign-in closed; asking what is connected every 2 s")
    signInFollow = waits.launch {
      // connected() is read fresh on every pass, and [ConnectPoll] decides from the close time and
      // now whether to ask again.
      while (ConnectPoll.asksAgain(closed, System.currentTimeMillis(), connected())) {
        askConnectors()
        delay(2000L)
      }
      Diag.i(
        "RelayAccounts",
        if (connected()) "$what reads connected" else "$what still not connected after a minute",
      )
    }
  }

  /** Dismiss the errand once the user has read it. */
  fun clearErrand() = setErrand(null)

  /**
   * Every errand change goes through here so [ErrandTrail] sees both the old and the new value.
   */
  private fun setErrand(next: AccountsErrand?) {
    val previous = _errand.value
    _errand.value = next
    ErrandTrail.shared.changed(previous, next)
  }

  /**
   * Consume a sign-in return even before the link is attached: it is sent to the box now, or held
   * until [attached] sends it.
   */
  fun finishSignIn(url: String): Boolean {
    if (!OAuthReturn.isOurs(url)) return false
    val body = OAuthReturn.callback(url) ?: run {
      Diag.i("RelayAccounts", "a sign-in came back without its code")
      return true
    }
    if (send("connector.command", body) == null)
      // Only the latest unsent return is kept; a second one before attach replaces the first.
      synchronized(this) { unsentReturn = body }
    return true
  }

  @Volatile private var unsentReturn: JSONObject? = null

  private fun send(type: String, payload: JSONObject): String? = held?.send(type, payload)

  /** Scope for the timed waits and sign-in follow-ups. */
  private val waits = CoroutineScope(
    SupervisorJob() + Dispatchers.Default,
  )
  private val meetingConnects = ConcurrentHashMap<String, CompletableDeferred<Said?>>()

  @Volatile private var held: RelaydLink? = null
  @Volatile private var signInFollow: Job? = null

  private val listener = object : RelaydLink.Listener {
    override fun onState(state: RelaydLink.State) = _status.update { it.onState(state) }
    override fun onClosed(code: Int, reason: String) = _status.update { it.onClosed(code, reason) }
    override fun onError(error: LinkException) {
      // Only a socket failure is shown as the link's error.
      if (error.code == LinkException.Code.SocketFailed) _status.update { it.onError(error.message.orEmpty()) }
    }

    override fun onFrame(envelope: RelayEnvelope) {
      // Every frame updates the link status first, whatever its type.
      _status.update { it.onFrame(envelope.type) }
      when (envelope.type) {
        "answer.state" -> AnswerState.decode(envelope)?.let { _answers.value = it }
        "phones.state" -> PhonesState.decode(envelope)?.let {
          _phones.value = it
          // A fresh phones state supersedes any refusal still on screen.
          _phonesRefusal.value = null
        }
        "standing.result" -> StandingAllow.list(envelope.payloadObject())?.let { _standing.value = it }
        "error" -> refused(envelope)
        "computer.list" -> {
          _computers.update { it.apply(envelope) }
          _learning.update { learning -> learning.apply(envelope) }
          _removal.update { it.apply(envelope) }
        }
        // An ack ends whichever wait owns its envelope.
        "ack" -> envelope.payloadObject()?.optString("re", "").orEmpty().takeIf(String::isNotEmpty)?.let {
          // A meeting connect that is acked completes with null, which its caller reads the same
          // as a timeout: no refusal.
          meetingConnects.remove(it)?.complete(null)
          _errand.value?.acked(it)?.let(::setErrand)
          // Only an ack for the removal's own envelope touches the removal state.
          if (_removal.value.owns(it)) _removal.update { removal -> removal.acked(it).first }
        }
        "connector.list" -> connectorList(envelope)
      }
    }
  }

  /** Hand a box refusal to whichever wait sent the envelope it names. */
  private fun refused(envelope: RelayEnvelope) {
    // A refusal that names no envelope cannot be matched to any wait and is dropped.
    val object_ = envelope.payloadObject() ?: return
    val reply = object_.optString("re", "").takeIf(String::isNotEmpty) ?: return
    // A refusal goes to exactly one wait, checked in this order: removal, meeting connect,
    // learning, accounts errand, and phone asks last.
    if (_removal.value.owns(reply)) {
      val next = _removal.value.refused(reply, object_.optString("code", ""))
      _removal.value = next.first
      // When the refusal still reads as removed, the computer list is asked for again to show the
      // current state.
      if (next.second == ComputerRemoval.Reply.Removed(true)) askComputers()
      return
    }
    val meeting = meetingConnects.remove(reply)
    if (meeting != null) {
      meeting.complete(ConnectWait.refusal(LinkException(LinkException.Code.Refused, object_.optString("message", ""))))
    } else if (_learning.value.owns(reply)) {
      _learning.update { it.refused(reply, object_.optString("code", "")) }
    } else {
      _errand.value?.refused(reply, object_.optString("code", ""), object_.optString("message", ""))?.let {
        setErrand(it)
        // Once the errand claims the refusal, the phone asks are not checked, so the same envelope
        // cannot also show a phones refusal.
        return
      }
      // Removing the id means each phone ask is matched to at most one refusal; ids the box never
      // refuses stay in the set until detach.
      val wasOurs = synchronized(phonesAsks) { phonesAsks.remove(reply) }
      if (wasOurs) {
        // A box that does not know the ask has no message worth showing.
        _phonesRefusal.value = Refusal(
          object_.optString("message", "").takeIf { object_.optString("code", "") != "unknown_type" },
        )
      }
    }
  }

  init {
    // Registering here is what lets the link call [attached] and [detached] on this session.
    link.add(this)
  }

  override fun attached(link: RelaydLink, scheduler: LinkScheduler, config: LinkConfig) {
    // The listener is added before the status is read, so a state change right after attach is not
    // missed.
    held = link.apply { addListener(listener) }
    // Take and clear under the same lock [finishSignIn] writes under, so a held sign-in return is
    // sent once at most.
    val unsent = synchronized(this) { unsentReturn.also { unsentReturn = null } }
    unsent?.let { link.send("connector.command", it) }
    // The status restarts from the link's current state, dropping anything from a previous link.
    _status.value = BoxLinkStatus(link.currentState)
    // Replay the last answer state the link already heard.
    this.link.lastAnswerState?.let(listener::onFrame)
  }

  /**
   * Detach resets every card to empty and drops phone asks; an unsent sign-in return is kept for
   * the next attach.
   */
  override fun detached() {
    held?.removeListener(listener)
    held = null
    _status.value = BoxLinkStatus()
    _answers.value = AnswerState()
    _phones.value = null
    _phonesRefusal.value = null
    _computers.value = ComputerBook()
    _learning.value = ComputerLearningBook()
    _removal.value = ComputerRemoval()
    _connectors.value = ConnectorDirectory()
    setErrand(null)
    // Complete every meeting wait with null so suspended callers return now rather than sitting
    // out the 15 s.
    meetingConnects.values.forEach { it.complete(null) }
    meetingConnects.clear()
    _standing.value = emptyList()
    synchronized(phonesAsks) { phonesAsks.clear() }
  }

  /** Read the standing allowances through the box's door. */
  suspend fun loadStanding(): Unit = withContext(Dispatchers.IO) {
    val from = app.boxDoor() ?: return@withContext
    // The list is still read after a failed door; only a non-null list replaces the standing
    // allowances.
    val (list, outcome) = from.json("/v1/standing", 15_000)
    if (outcome is BoxResult.Failed) {
      app.doorFailed(from)
    }
    StandingAllow.list(list)?.let { _standing.value = it }
  }

  /** Ask the box to drop one standing allowance. */
  fun revokeStanding(allow: StandingAllow) { send("standing.revoke", allow.revokePayload) }

  companion object {
    /**
     * Fetch a pairing credential from the control plane and adopt it if the account names THIS box.
     */
    suspend fun repairPairing(app: RelayApplication): Boolean {
      // Only a bearer token can ask for a pairing credential; any other authorization stops here.
      val authorization = (app.account.authorization() as? Authorization.Bearer)
        ?.token
        ?: run {
          Diag.i("RelayPair", "no account to ask for a pairing credential")
          return false
        }
      val request = BoxPairingRecovery.request(authorization) ?: return false
      val reply = try {
        UrlConnectionTransport().send(request)
      } catch (e: Exception) {
        Diag.i("RelayPair", "could not reach the control plane — ${e.javaClass.simpleName}")
        return false
      }
      return when (val outcome = BoxPairingRecovery.link(reply)) {
        is BoxPairingRecovery.Outcome.Link -> {
          val current = app.boxes.boxId
          // A reconnect never moves the phone to a different box than the one it is paired to.
          if (!BoxPairingRecovery.mayReplace(current, outcome.link)) {
            Diag.i(
              "RelayPair",
              "the account's box is ${outcome.link.boxId}, not the one this phone is paired to; " +
                "not switching boxes on a reconnect",
            )
            false
          } else {
            app.boxes.apply(outcome.link.record, outcome.link.token).also {
              Diag.i("RelayPair", "re-paired with ${outcome.link.boxId} — $it")
            }
          }
        }
        is BoxPairingRecovery.Outcome.Refused -> {
          // Only a positive statement that this paired box is gone may forget it.
          val bound = app.boxes.boxId
          // Forgetting needs the home not to be Own, a NoBox refusal, and
          // [BoxPairingRecovery.forgets] to agree for the bound box and the directory's own entry.
          if (RelayPrefs(app).home != OnboardingHome.Own &&
            outcome.refusal == BoxPairingRecovery.Refusal.NoBox
          ) {
            val mine = app.directory.mine()
            if (BoxPairingRecovery.forgets(bound, outcome.refusal, mine)) {
              Diag.state("RelayPair", "the account has no box any more; forgetting $bound")
              app.forgetGoneBox()
              return false
            }
          }
          // Every other refusal keeps the pairing and only logs, marking whether another try is
          // worthwhile.
          val advice = if (outcome.refusal.worthRetrying) " (worth another try)" else ""
          Diag.i("RelayPair", "the control plane refused — ${outcome.refusal}$advice")
          false
        }
      }
    }

    /** How long a connect waits for the box's answer. */
    private const val ERRAND_PATIENCE_MS = 15_000L
  }
}
