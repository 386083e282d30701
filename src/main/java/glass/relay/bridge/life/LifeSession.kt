package glass.relay.bridge.life

import glass.relay.bridge.attach.UploadException
import glass.relay.bridge.conversation.BoxAsk
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.ui.AppView
import glass.relay.bridge.ui.DrawnView
import org.json.JSONObject

/**
 * Everything the Life tab knows about itself, offered up as one snapshot and no more.
 *
 * The Life tab shows a box to a human: the scratchpads, the app store, the projects, the automations, and the view
 * an app has chosen to draw. Every change of [state] is published through [onChange], and every action runs through
 * [post].
 */
class LifeSession(
    private val link: RelaydLink,
    /**
     * Runs a closure on the thread that owns [state] — every plain collection here is only touched through it.
     */
    private val post: (() -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
    /**
     * Sends a request and suspends until it is answered; used for the automation verbs. Without it those verbs send
     * nothing.
     */
    private val request: (suspend (type: String, payload: JSONObject, timeoutMs: Long) -> JSONObject)? = null,
    /** Runs a suspending block, so [request] is never awaited by the caller. */
    private val launch: (suspend () -> Unit) -> Unit = {},
) : RelaydLink.Listener {

    /** Everything the Life tab can be showing, copied out wholesale so the UI never holds a lock. */
    data class State(
        val link: RelaydLink.State = RelaydLink.State.Idle,
        val installed: List<LauncherApp> = emptyList(),
        val scratchpads: ScratchpadState? = null,
        val scratchLoading: Boolean = false,

        /** What the store window is currently being asked for — what a reconnect asks for again. */
        val storeQuery: StoreQuery = StoreQuery(),
        val storeCatalog: StoreCatalog? = null,
        val storeLoading: Boolean = false,

        /** The install decision the box is waiting on. */
        val installSheet: InstallSheet? = null,

        /** The name of an app whose install request the box answered with an error. */
        val installFailed: String? = null,

        /** True once a store sheet could not be read. */
        val sheetUnreadable: Boolean = false,

        /** The name of an app whose install sheet was resolved without an answer from this phone. */
        val installStopped: String? = null,

        /** The workshop — non-null while it is open. */
        val workshop: Workshop? = null,

        /** Why the last `store.write` went no further than this phone. */
        val workshopRefusal: WorkshopRefusal? = null,

        /** The app whose screen is open, or none. */
        val openApp: String? = null,

        /** What the open app has asked to draw, if it has asked to draw anything. */
        val view: AppView.Rendered? = null,

        /** True while the open app's screen could not be opened or its view could not be read. */
        val viewFailed: Boolean = false,

        val projects: ProjectList? = null,
        val projectContents: Map<Long, ProjectContents> = emptyMap(),
        val projectFaults: Map<Long, ProjectFault> = emptyMap(),

        /** What the box last said about its automations. Absent until it has said anything. */
        val automations: AutomationList? = null,

        /** True once the box refused an automation request as unsupported. */
        val automationsUnsupported: Boolean = false,

        /** The rows a pause or resume is waiting on an answer for. */
        val automationsBusy: Set<String> = emptySet(),

        /** The last refusal of a pause or resume. */
        val automationNotice: String? = null,

        /** What the box has asked to be drawn. Cleared when it is answered here or resolved elsewhere. */
        val drawn: DrawnView? = null,

        /** A launch waiting for the tab that takes it. */
        val opening: Shown? = null,

        /** The screen the box last asked to show, until it is taken. */
        val shown: Shown? = null,
    )

    /** A screen the box has chosen, tagged with the number of its showing. */
    data class Shown(
        val show: AppShow,
        /** Counts every show, so two shows of one screen are told apart. */
        val seq: Int,
    )

    // Readable from any thread. It is only replaced inside closures run through post, so writes
    // never race.
    @Volatile
    var state: State = State()
        private set

    /** Called after every snapshot. */
    @Volatile
    var onChange: ((State) -> Unit)? = null

    // Guards against registering this listener on the link twice.
    private var listening = false

    /** Counts every `app.show` received. */
    private var showSeq = 0

    // Outstanding queries by id — so an error for one of them ends its loading.
    private val scratchAsks = HashSet<String>()
    private val storeAsks = HashSet<String>()

    /** id → app of each `app.open` this session sent — so a refusal names the screen that was asked for, not the last one. */
    private val appOpens = HashMap<String, String>()

    /** app → the box's session id for it, so an open and its close are one session on both sides. */
    private val appSessions = HashMap<String, String>()

    /** The install this phone asked for and has not heard answered. */
    private var pendingInstall: Triple<String, String, String>? = null // request id, app id, name

    // ── Observation ──

    fun attach() {
        if (!listening) {
            link.addListener(this)
            listening = true
        }
        // This runs even when already listening. An unchanged link state is dropped in onState, so
        // attaching twice does not republish.
        onState(link.currentState)
    }

    /** Detaching stops listening; it does not close the link. */
    fun detach() {
        link.removeListener(this)
        listening = false
    }

    // ── Projects — ask for a change, never make one ──

    /** Ask for the projects, with the archived ones if [archived]. */
    fun askForProjects(archived: Boolean = false) {
        post { link.send("project.request", ProjectWire.request(archived = archived)) }
    }

    /** Open a project this phone does not already hold; a project already held is not asked for again. */
    fun openProject(project: Project) {
        post {
            // A project already held is neither re-asked for nor republished.
            if (state.projectContents.containsKey(project.id)) return@post
            val payload = ProjectWire.open(project.id)
            // A payload that cannot be built is reported as CouldNotOpen, and a send that returns
            // no id as Offline. Success clears any earlier fault for the project.
            val fault: ProjectFault? = when {
                payload == null -> ProjectFault.CouldNotOpen
                link.send("project.open", payload) == null -> ProjectFault.Offline
                else -> null
            }
            state = state.copy(
                projectFaults = if (fault == null) state.projectFaults - project.id else state.projectFaults + (project.id to fault),
            )
            publish()
        }
    }

    // ── Automations — pause and resume only ──

    /** `automations.request`, the enumeration. */
    fun askForAutomations() = post { send("automations.request", JSONObject(), row = null) }

    /** Pause or resume a row; a row that needs a card sends nothing. */
    fun toggleAutomation(row: AutomationRow) {
        post {
            when (row.control) {
                AutomationRow.Control.Pause -> send("automation.pause", AutomationsWire.id(row.id), row = row.id)
                AutomationRow.Control.Resume -> send("automation.resume", AutomationsWire.id(row.id), row = row.id)
                is AutomationRow.Control.NeedsCard -> Unit
            }
        }
    }

    /** Clear the last automation notice. */
    fun clearAutomationNotice() = post {
        if (state.automationNotice == null) return@post
        state = state.copy(automationNotice = null)
        publish()
    }

    /**
     * Ask one question of the box through [request]. A [row] stays busy until its question is answered.
     */
    private fun send(type: String, payload: JSONObject, row: String?) {
        // Without a runner nothing is sent, and no row is marked busy.
        val runner = request ?: return
        if (row != null) {
            state = state.copy(automationsBusy = state.automationsBusy + row)
            publish()
        }
        launch {
            // A null outcome means the request was answered. Otherwise this holds a code and a
            // reason. An UploadException supplies its own code, and any other failure is reported
            // as "error".
            val outcome: Pair<String, String>? = try {
                runner(type, payload, AUTOMATION_TIMEOUT_MS)
                null
            } catch (e: UploadException) {
                e.code to (e.message ?: "")
            } catch (e: Exception) {
                "error" to (e.message ?: e.toString())
            }
            post {
                var next = state
                // The row stops being busy whether the request succeeded, was refused or threw.
                if (row != null) next = next.copy(automationsBusy = next.automationsBusy - row)
                if (outcome != null) {
                    val (code, reason) = outcome
                    // Unsupported marks the whole feature, whatever the row. A plain refusal
                    // becomes a notice only for a row, so a refused enumeration is only logged.
                    if (AutomationsWire.isUnsupported(code, reason)) next = next.copy(automationsUnsupported = true)
                    else if (row != null) next = next.copy(automationNotice = reason.ifEmpty { code })
                    log("Automations: $type refused — $code $reason")
                }
                // State is a data class, so this skips a publish when nothing visible changed. For
                // example, an enumeration that succeeds changes nothing here.
                if (next != state) {
                    state = next
                    publish()
                }
            }
        }
    }

    // ── Scratchpads ──

    fun askForScratchpads() = post {
        val id = link.send("scratch.request", ScratchpadWire.request())
        if (id != null) scratchAsks += id
        // Loading is shown only if an id came back, meaning the request went out.
        state = state.copy(scratchLoading = id != null)
        publish()
    }

    fun scratchpad(verb: ScratchpadCommand, id: String) = post {
        val payload = ScratchpadWire.command(verb, id) ?: return@post
        link.send("scratch.command", payload)
    }

    // ── Store + install ──

    /** Open the window, and re-ask the one that is already open. */
    fun askForStore(query: StoreQuery = state.storeQuery) = post {
        val id = link.send("store.request", AppStoreWire.request(query))
        if (id != null) storeAsks += id
        // The query is kept even when the send fails, so a reconnect asks for it again. Loading is
        // shown only if something was sent.
        state = state.copy(storeQuery = query, storeLoading = id != null)
        publish()
    }

    /** Ask the box to install the app — a phone never installs one itself. */
    fun install(app: StoreListing) = post {
        // Nothing is recorded when the request was not sent. A newer install replaces any earlier
        // pending one.
        val id = link.send("store.install", AppStoreWire.app(app.id)) ?: return@post
        pendingInstall = Triple(id, app.id, app.name)
        state = state.copy(installFailed = null, installStopped = null)
        publish()
    }

    /** Answer the install sheet the box is showing. */
    fun answerInstall(approved: Boolean) = post {
        val sheet = state.installSheet ?: return@post
        // Only a refusal forgets the pending install. An approval keeps it, so a later error for
        // that request can still name the app.
        if (!approved && pendingInstall?.second == sheet.appID) pendingInstall = null
        // Off the screen the moment it is answered.
        state = state.copy(installSheet = null)
        link.send(
            "consent.decision",
            JSONObject().put("action_id", sheet.actionId).put("approved", approved),
        )
        publish()
    }

    fun removeApp(id: String) = post {
        link.send("store.forget", AppStoreWire.app(id))
    }

    // ── Workshop — the one write ──

    fun openWorkshop() = post {
        state = state.copy(workshop = Workshop.Asking, workshopRefusal = null)
        publish()
    }

    fun closeWorkshop() = post {
        state = state.copy(workshop = null, workshopRefusal = null)
        publish()
    }

    fun write(brief: String) = post {
        val payload = AppStoreWire.write(brief)
        if (payload == null) {
            // The brief could not be put into a request: too long.
            state = state.copy(workshop = Workshop.Done(StoreWritten()), workshopRefusal = WorkshopRefusal.TooLong)
        } else if (link.send("store.write", payload) == null) {
            state = state.copy(workshop = Workshop.Done(StoreWritten()), workshopRefusal = WorkshopRefusal.Offline)
        } else {
            state = state.copy(workshop = Workshop.Writing, workshopRefusal = null)
        }
        publish()
    }

    /** Clear what the eye has been told once — a failed install, an unreadable sheet, an install that was stopped. */
    fun clearNotices() = post {
        state = state.copy(installFailed = null, sheetUnreadable = false, installStopped = null)
        publish()
    }

    // ── The app's own screen ──

    fun showing(app: String) = post {
        // Reopening the app that is already open sends nothing.
        if (state.openApp == app) return@post
        // A view is kept only if it belongs to the app being opened.
        state = state.copy(
            openApp = app,
            view = state.view?.takeIf { it.app == app },
            viewFailed = false,
        )
        // Keyed by request id, so an error answering this open can be matched to this app.
        link.send("app.open", BoxAppWire.open(app))?.let { appOpens[it] = app }
        publish()
    }

    fun left(app: String) = post {
        // Only the app that is actually open is closed.
        if (state.openApp != app) return@post
        state = state.copy(openApp = null)
        // The box's session id is forgotten on close. If no app.session arrived, the close goes
        // without one.
        link.send("app.close", BoxAppWire.close(app, session = appSessions.remove(app)))
        publish()
    }

    /**
     * Answer what the box asked this phone to draw. The card is cleared either way; a null [option] sends nothing.
     */
    fun answerDrawn(option: AppView.Option?, note: String = "") = post {
        val view = state.drawn
        // Off the card the moment it is answered.
        state = state.copy(drawn = null)
        // The card is cleared and published even when nothing is sent, so a null option dismisses
        // it.
        publish()
        if (view == null || option == null) return@post
        val answer = view.answer(option, note) ?: return@post
        link.send("consent.decision", answer.payload())
    }

    /** The launcher took the pending launch — cleared at once. */
    fun tookOpening() = post {
        if (state.opening == null) return@post
        state = state.copy(opening = null)
        publish()
    }

    /** The shown screen was taken — cleared at once, so it is not opened again. */
    fun tookShown() = post {
        if (state.shown == null) return@post
        state = state.copy(shown = null)
        publish()
    }

    /** The owner answered the open app's view with one of its options. */
    fun answerView(option: AppView.Option, note: String) = post {
        val view = state.view ?: return@post
        // Off the screen the moment it is answered.
        state = state.copy(view = null)
        BoxAppWire.decision(view, option, note)?.let { link.send("consent.decision", it) }
        publish()
    }

    // ── Link ──

    override fun onState(state: RelaydLink.State) = post {
        // The parameter shadows the property: this.state is the snapshot, and state is the link's
        // state.
        if (state == this.state.link) return@post
        // True only on the step into Open from any other link state, so a repeated Open does not
        // re-ask.
        val recovered = state == RelaydLink.State.Open && this.state.link != RelaydLink.State.Open
        this.state = this.state.copy(link = state)
        publish()

        // On reconnect, ask again for what was showing or loading.
        if (recovered) {
            // Only what was on screen or still loading is asked for again. The new ids are
            // recorded so an error for them ends the loading.
            if (this.state.scratchpads != null || this.state.scratchLoading) link.send("scratch.request", ScratchpadWire.request())
                ?.let { scratchAsks += it }
            if (this.state.storeCatalog != null || this.state.storeLoading) link.send("store.request", AppStoreWire.request(this.state.storeQuery))
                ?.let { storeAsks += it }
        }
    }

    // Runs on the link's thread and only filters by type. Every frame that is kept is handed to
    // post, so receive always runs on the thread that owns the state. Any other type is dropped
    // without a post.
    override fun onFrame(envelope: RelayEnvelope) {
        when (envelope.type) {
            "projects.state", "project.contents",
            "scratch.state", "apps.list", "store.catalog", "confirm.resolved", "store.sheet",
            "app.show", "app.session",
            "store.written", "ui.render", "error",
            "automations.state", ->
                post { receive(envelope) }

            else -> Unit
        }
    }

    // Every branch that returns early skips the single publish at the end, so a frame that changes
    // nothing never notifies. A branch that publishes itself returns so it does not publish twice.
    private fun receive(envelope: RelayEnvelope) {
        when (envelope.type) {
            "projects.state" -> {
                val list = ProjectWire.list(envelope.payload)
                if (list == null) {
                    log("Projects: a projects.state frame could not be read; keeping the last one")
                    return
                }
                // Contents and faults of projects no longer listed are dropped with them.
                val live = list.projects.map { it.id }.toSet()
                state = state.copy(
                    projects = list,
                    projectContents = state.projectContents.filterKeys { it in live },
                    projectFaults = state.projectFaults.filterKeys { it in live },
                )
            }

            "project.contents" -> {
                val contents = ProjectWire.contents(envelope.payload)
                if (contents == null) {
                    log("Projects: a project.contents frame could not be read")
                    return
                }
                val id = contents.project.id
                state = state.copy(projectContents = state.projectContents + (id to contents), projectFaults = state.projectFaults - id)
            }

            "scratch.state" -> {
                // Any scratch.state answers every outstanding ask at once. An error arriving later
                // for one of them then matches nothing.
                scratchAsks.clear()
                state = state.copy(scratchpads = ScratchpadWire.state(envelope.payload), scratchLoading = false)
            }

            "app.show" -> {
                val card = AppShow.decode(envelope.payload, AppCatalog.addressable(state.installed))
                if (card == null) {
                    log("Launcher: an app.show frame named a screen this phone does not have; ignoring it")
                    return
                }
                // Every show is a fresh one. A screen that is not first-party also clears the open app's view.
                showSeq += 1
                val shown = Shown(show = card, seq = showSeq)
                // A first-party screen leaves the open app's view in place.
                state = if (card.app.isFirstParty) {
                    state.copy(opening = shown, shown = shown)
                } else {
                    state.copy(opening = shown, shown = shown, view = null, viewFailed = false)
                }
            }

            "app.session" -> {
                // appSessions is not part of the snapshot, so there is nothing to publish.
                val (app, session) = BoxAppWire.session(envelope.payload) ?: return
                appSessions[app] = session
                return
            }

            "store.catalog" -> {
                val catalog = AppStoreWire.catalog(envelope.payload)
                // A reply to a question this window is no longer asking is dropped.
                if (!catalog.echo.matches(state.storeQuery)) return
                storeAsks.clear()
                state = state.copy(storeCatalog = catalog, storeLoading = false)
            }

            "apps.list" -> state = state.copy(installed = AppCatalog.parse(envelope.payload))

            "confirm.resolved" -> {
                // A missing or non-string action_id resolves nothing.
                val actionId = (envelope.payloadObject()?.opt("action_id") as? String) ?: return

                // What was drawn is checked first, then the open app's view, then the install sheet.
                val drawn = state.drawn
                if (drawn != null && actionId.isNotEmpty()) {
                    val arrived = drawn.view?.actionId
                    if (arrived == actionId) {
                        state = state.copy(drawn = null)
                        publish()
                        return
                    }
                }

                val arrived = state.view?.actionId
                if (arrived == actionId) {
                    state = state.copy(view = null)
                } else {
                    // Only ever for this sheet's own action id; any other id changes nothing.
                    val sheet = state.installSheet ?: return
                    if (sheet.actionId != actionId) return
                    // Resolved elsewhere: the pending install is forgotten, and the eye is told by
                    // name that it was stopped.
                    if (pendingInstall?.second == sheet.appID) pendingInstall = null
                    state = state.copy(installSheet = null, installStopped = sheet.name)
                }
            }

            "store.sheet" -> {
                if (!BoxAsk.raisesSheet(envelope.payload)) return
                // A sheet that cannot be read is refused whole rather than shown in part.
                state = try {
                    state.copy(installSheet = InstallSheet.parse(envelope.payload), sheetUnreadable = false)
                } catch (refused: InstallSheet.Malformed) {
                    log("Store: refused a store.sheet whole — ${refused.reason}")
                    state.copy(sheetUnreadable = true)
                }
            }

            "store.written" -> {
                val written = AppStoreWire.written(envelope.payload)
                state = state.copy(workshop = Workshop.Done(written), workshopRefusal = null)
                // A new app was written, so the catalogue is asked for again.
                if (written.succeeded) link.send("store.request", AppStoreWire.request(state.storeQuery))?.let { storeAsks += it }
            }

            "ui.render" -> {
                // A view the box asked to be drawn on this tab comes first; otherwise it is the open app's view.
                val rendered = try {
                    // A payload that cannot be read here falls through to the open app's path,
                    // where it is parsed again to report why.
                    AppView.parse(envelope.payloadObject())
                } catch (malformed: AppView.Malformed) {
                    null
                }
                val drawn = rendered?.let { DrawnView.of(it) }
                if (drawn != null) {
                    state = state.copy(drawn = drawn)
                    publish()
                    return
                }

                val app = state.openApp ?: return // nothing open, so there is nobody to draw for
                val view = try {
                    AppView.parse(envelope.payloadObject())
                } catch (refused: AppView.Malformed) {
                    // An unreadable view blanks only the screen of the app it names, and only if that app is open.
                    if (envelope.payloadObject()?.optString("app") != app) return
                    log("Life: $app drew a view this phone could not read — ${refused.message}")
                    state = state.copy(viewFailed = true)
                    publish()
                    return
                }
                // A view for any app but the open one is refused.
                if (view.app != app) return
                state = state.copy(view = view, viewFailed = false)
            }

            "error" -> {
                val fault = envelope.payloadObject() ?: return
                // An error that names no request cannot be matched to anything.
                val re = fault.optString("re", "")
                if (re.isEmpty()) return

                // The error answers an `app.open`, a pending install, or an outstanding query — in that order.
                val stillOpening = appOpens[re]
                if (stillOpening != null) {
                    // The entry is removed only when an error answers it.
                    appOpens.remove(re)
                    log("Life: $stillOpening was not opened — ${fault.optString("message")}")
                    // The failure is shown only if that app is still the one open.
                    if (state.openApp == stillOpening) state = state.copy(viewFailed = true)
                } else {
                    val pending = pendingInstall
                    if (pending != null && pending.first == re) {
                        pendingInstall = null
                        state = state.copy(installFailed = pending.third)
                    } else if (scratchAsks.remove(re)) {
                        state = state.copy(scratchLoading = false)
                    } else if (storeAsks.remove(re)) {
                        state = state.copy(storeLoading = false)
                    } else {
                        // An error for a request this session does not know changes nothing.
                        return
                    }
                }
            }

            "automations.state" -> {
                val list = AutomationsWire.list(envelope.payload)
                if (list == null) {
                    log("Automations: an automations.state frame could not be read; keeping the last one")
                    return
                }
                // A readable list shows the feature works, so the unsupported flag is lifted.
                state = state.copy(automations = list, automationsUnsupported = false)
            }

            else -> return
        }
        publish()
    }

    private fun publish() {
        onChange?.invoke(state)
    }

    /** What the workshop is doing. */
    sealed class Workshop {
        data object Asking : Workshop()
        data class Done(val written: StoreWritten) : Workshop()
        data object Writing : Workshop()
    }

    /** Why a `store.write` went no further than this phone. */
    enum class WorkshopRefusal { TooLong, Offline }

    private companion object {
        /** How long a request sent through [request] waits for its answer. */
        const val AUTOMATION_TIMEOUT_MS = 15_000L
    }
}
