/*
 * Renders the relay shell's body from the navigation value held in navBinding. When a route is on
 * top of the stack, it composes that route's screen; when none is, it composes the root screen of
 * the selected tab. Session data arrives as Compose State objects read through property delegates,
 * so changes recompose the content, while day and goals data are collected from hub flows only
 * inside the branches that use them. Screens receive their data plus callbacks that either call
 * into the hub or assign a pushed, popped or reselected value back to nav, and a status dot is
 * overlaid when no tab root is showing. A private class holds the same inputs as fields, with
 * helpers that return a given State's current value.
 */
package glass.relay.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.steer.ShellBinding
import glass.relay.app.telemetry.TrackReady
import glass.relay.app.ui.AutomationsScreen
import glass.relay.app.ui.CalendarScreen
import glass.relay.app.ui.CallScreen
import glass.relay.app.ui.CoachingNotesScreen
import glass.relay.app.ui.CompanyNumberScreen
import glass.relay.app.ui.ConversationScreen
import glass.relay.app.ui.DayRecordScreen
import glass.relay.app.ui.DayScreen
import glass.relay.app.ui.DeletionsScreen
import glass.relay.app.ui.DoneCardScreen
import glass.relay.app.ui.FinanceActions
import glass.relay.app.ui.FinanceScreen
import glass.relay.app.ui.FitnessActions
import glass.relay.app.ui.FitnessScreen
import glass.relay.app.ui.FloorsScreen
import glass.relay.app.ui.FootageScreen
import glass.relay.app.ui.GoalPageScreen
import glass.relay.app.ui.GoalsScreen
import glass.relay.app.ui.GrowthScreen
import glass.relay.app.ui.Header
import glass.relay.app.ui.HeaderWork
import glass.relay.app.ui.InstalledAppScreen
import glass.relay.app.ui.JobScreen
import glass.relay.app.ui.KeyboardAway
import glass.relay.app.ui.LifeScreen
import glass.relay.app.ui.LoopDaysScreen
import glass.relay.app.ui.LoopReviewScreen
import glass.relay.app.ui.MadeForYouScreen
import glass.relay.app.ui.MeetInviteCard
import glass.relay.app.ui.NotesScreen
import glass.relay.app.ui.PeopleScreen
import glass.relay.app.ui.PeopleSettingsScreen
import glass.relay.app.ui.PersonScreen
import glass.relay.app.ui.PhotosScreen
import glass.relay.app.ui.ProjectScreen
import glass.relay.app.ui.ProjectsScreen
import glass.relay.app.ui.ScoreHistoryScreen
import glass.relay.app.ui.ScratchpadScreen
import glass.relay.app.ui.StatusDot
import glass.relay.app.ui.StoreScreen
import glass.relay.app.ui.TeardownCardScreen
import glass.relay.app.ui.ThreadScreen
import glass.relay.app.ui.WorkActions
import glass.relay.app.ui.WorkAsked
import glass.relay.app.ui.WorkEarlierScreen
import glass.relay.app.ui.WorkTab
import glass.relay.app.ui.ideaLine
import glass.relay.app.ui.rememberConversationInvite
import glass.relay.bridge.accounts.ConnectorDirectory
import glass.relay.bridge.conversation.Composed
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.conversation.QuietSwitch
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.finance.FinanceSession
import glass.relay.bridge.fitness.FitnessSession
import glass.relay.bridge.goals.LoopScoreName
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.life.LauncherFirstParty
import glass.relay.bridge.life.LifeSession
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.people.PersonActions
import glass.relay.bridge.shell.Listening
import glass.relay.bridge.shell.RelayStatus
import glass.relay.bridge.shell.SettingsPage
import glass.relay.bridge.shell.ShellRoute
import glass.relay.bridge.shell.ShellTab
import glass.relay.bridge.voice.VoiceCallState
import glass.relay.bridge.wake.AgentName
import glass.relay.bridge.work.WorkPeek
import glass.relay.bridge.work.WorkSession
import glass.relay.bridge.day.DaySession
import glass.relay.bridge.goals.GoalsSession

/**
 * Content area of the relay shell: the screen for the route on top of the
 * navigation stack, or the root of the selected tab, plus the status dot
 * while a screen other than a tab root is showing.
 */
@Composable
internal fun ColumnScope.RelayShellContent(
    app: RelayApplication,
    navBinding: ShellBinding,
    hub: ConversationHub,
    openSettings: (SettingsPage?) -> Unit,
    prefs: RelayPrefs,
    keyboardAway: KeyboardAway,
    talk: () -> Unit,
    quiet: Boolean,
    setQuiet: (Boolean) -> Unit,
    listening: Listening?,
    checkInAskedState: MutableState<String?>,
    revealAskedState: MutableState<String?>,
    feedState: State<FeedSession.State>,
    conversationState: State<ConversationState>,
    jobsState: State<JobsState>,
    lifeState: State<LifeSession.State>,
    peopleState: State<PeopleSession.State>,
    connectorsState: State<ConnectorDirectory>,
    fitnessState: State<FitnessSession.State>,
    financeState: State<FinanceSession.State>,
    quietSwitchState: State<QuietSwitch.State>,
    workState: State<WorkSession.State>,
    voiceState: State<VoiceCallState>,
    headerWork: HeaderWork,
    workAskedState: MutableState<WorkAsked?>,
    goalsRevealingState: MutableState<Boolean>,
) {
    // Reads and writes go through the binding, so each assignment to nav below stores the new
    // navigation value there. Because nav is a delegated local, the lambdas built in this function
    // call the delegate when they run, so they act on the current value rather than one captured
    // at composition.
    var nav by navBinding
    // These delegated reads happen during composition, so a change to any of these State values
    // that this body reads causes this content to recompose.
    val feed by feedState
    val conversation by conversationState
    val jobs by jobsState
    val life by lifeState
    val people by peopleState
    val connectors by connectorsState
    val fitness by fitnessState
    val finance by financeState
    val quietSwitch by quietSwitchState
    val work by workState
    val voice by voiceState
    // These are writable states owned by the caller. Assigning to them here, as the Work and Goals
    // tab callbacks do, writes straight into the caller's MutableState objects.
    var checkInAsked by checkInAskedState
    var revealAsked by revealAskedState
    var workAsked by workAskedState
    var goalsRevealing by goalsRevealingState

    // The Box takes the remaining height of the enclosing column through weight(1f). It also gives
    // the status dot overlay at the end of this function a frame to align against, on top of
    // whichever screen is composed.
    Box(Modifier.weight(1f)) {
        // AI reports are only offered while signed in.
        val report = if (app.account.state.session != null) app.aiReports::report else null
        // Shared by the done card and the conversation screen. It pushes a Job route onto the
        // current stack without naming a tab, unlike the Life, Day and Goals pushes further down,
        // which pass one.
        val openJob = { row: String -> nav = nav.push(ShellRoute.Job(row)) }
        // Pops the top route. Each route screen below receives this as its back action.
        val back = { nav = nav.back() }
        // Built once per hub instance and kept across recompositions; a different hub rebuilds it.
        // The navigation lambdas inside still act on the live nav value, because they read the
        // delegate when invoked.
        val workActions = remember(hub) {
            WorkActions(
                { done ->
                    // Finish only once both work and feed have loaded.
                    var left = 2
                    // Both loads share this one callback. Trace: loadWork finishes and left goes
                    // from 2 to 1, so nothing happens; loadFeed finishes and left goes from 1 to
                    // 0, so done() runs. The same holds if the feed finishes first.
                    val one = {
                        left--
                        if (left == 0) {
                            done()
                        }
                    }
                    // Both loads are started back to back without waiting for each other; the
                    // counter makes their completion order irrelevant.
                    hub.loadWork(one)
                    hub.loadFeed(one)
                },
                { hub.loadFeed() },
                hub::workAct,
                hub::setWorkPassed,
                hub::workLooked,
                { row -> nav = nav.push(ShellRoute.Job(row)) },
                { id -> nav = nav.push(ShellRoute.Done(id)) },
                { nav = nav.push(ShellRoute.Earlier, ShellTab.Work) },
                hub::actOnIdea,
                hub::answerFeedCard,
                { words ->
                    keyboardAway.now()
                    // keyboardAway.now() is called before the text reaches hub.send. The
                    // conversation screen's send callback uses the same order.
                    hub.send(words)
                },
                { row, request, option -> hub.answerJob(row, request, option, null) },
                hub::sendToJob,
                { done -> hub.loadFeedMore(done) },
            )
        }
        // Copied into a local so the when branches can smart-cast it and read fields such as
        // top.id and top.date, which a delegated nav.top would not allow. It is null when no route
        // is pushed, which selects the tab-root branch.
        val top = nav.top
        when (top) {
            ShellRoute.Earlier -> WorkEarlierScreen(feed, conversation, jobs, workActions, back)
            is ShellRoute.Done -> {
                // Looked up on every recomposition of this branch from the current feed board, so
                // the screen follows board updates for that id.
                val card = feed.board.doneCard(top.id)
                DoneCardScreen(card, back, openJob, hub::forgetDone, report)
            }
            is ShellRoute.Record, is ShellRoute.RecordAt -> {
                // Collected as Compose state inside the branch, so the day flow is observed only
                // while a screen that needs it is composed. The Calendar, Notes and Day branches
                // follow the same pattern for their own screens.
                val day by hub.day.collectAsState()
                // Record and RecordAt both arrive here, and the safe casts leave exactly one of at
                // and record non-null. For that reason, record?.date ?: at!!.date finds a date in
                // both cases, and at?.at and at?.moment pass null for a plain Record.
                val at = top as? ShellRoute.RecordAt
                val record = top as? ShellRoute.Record
                DayRecordScreen(
                    record?.date ?: at!!.date,
                    day,
                    back,
                    hub::askForDay,
                    hub::leaveDay,
                    hub::playMoment,
                    hub::decideProposal,
                    { nav = nav.select(ShellTab.Relay) },
                    at?.at,
                    at?.moment,
                )
            }
            is ShellRoute.Calendar -> key(top.date) {
                // The enclosing key(top.date) means that moving to a different date disposes this
                // subtree and composes a fresh CalendarScreen, dropping anything it remembered for
                // the old date. Picking a date pushes a Record route on top.
                val day by hub.day.collectAsState()
                CalendarScreen(
                    top.date,
                    day,
                    back,
                    hub::askForCalendar,
                    hub::leaveCalendar,
                    { date -> nav = nav.push(ShellRoute.Record(date)) },
                    life.shown,
                    hub::tookShown,
                )
            }
            // The first callback selects the Relay tab instead of popping this route; back pops
            // it.
            ShellRoute.Photos -> PhotosScreen(hub.attachments, { nav = nav.select(ShellTab.Relay) }, back)
            ShellRoute.Footage -> FootageScreen(back)
            is ShellRoute.ScoreHistory -> {
                // LoopScoreName.of maps the wire name carried by the route back to a score name.
                // Picking another score pushes a new ScoreHistory route with that name's wire
                // form, so the stack grows rather than this screen being replaced.
                val goals by hub.goals.collectAsState()
                ScoreHistoryScreen(
                    LoopScoreName.of(top.name),
                    goals.loop?.scores,
                    { name -> nav = nav.push(ShellRoute.ScoreHistory(name.wire)) },
                    back,
                )
            }
            // The toggle callback maps true to turnOnLoop and false to turnOffLoop. The last four
            // callbacks push the TeardownCard, Floors, CoachingNotes and Deletions routes without
            // naming a tab.
            ShellRoute.LoopDays -> {
                val goals by hub.goals.collectAsState()
                LoopDaysScreen(
                    goals,
                    hub::askForGoals,
                    hub::runLoop,
                    { on -> if (on) hub.turnOnLoop() else hub.turnOffLoop() },
                    hub::retryLoop,
                    back,
                    { id -> nav = nav.push(ShellRoute.TeardownCard(id)) },
                    { nav = nav.push(ShellRoute.Floors) },
                    { nav = nav.push(ShellRoute.CoachingNotes) },
                    { nav = nav.push(ShellRoute.Deletions) },
                )
            }
            is ShellRoute.TeardownCard -> {
                // TeardownCard, CoachingNotes, Deletions and Floors all read the same goals state
                // and receive the same askForGoals and runLoop pair; only the screen composed
                // differs, and only TeardownCard also receives an id.
                val goals by hub.goals.collectAsState()
                TeardownCardScreen(top.id, goals, hub::askForGoals, hub::runLoop, back)
            }
            ShellRoute.CoachingNotes -> {
                val goals by hub.goals.collectAsState()
                CoachingNotesScreen(goals, hub::askForGoals, hub::runLoop, back)
            }
            ShellRoute.Deletions -> {
                val goals by hub.goals.collectAsState()
                DeletionsScreen(goals, hub::askForGoals, hub::runLoop, back)
            }
            ShellRoute.Floors -> {
                val goals by hub.goals.collectAsState()
                FloorsScreen(goals, hub::askForGoals, hub::runLoop, back)
            }
            is ShellRoute.LoopReview -> {
                val goals by hub.goals.collectAsState()
                // The week carried by the route picks which review the screen shows from the
                // shared goals state.
                LoopReviewScreen(top.week, goals, hub::askForGoals, hub::runLoop, back)
            }
            is ShellRoute.Goal -> {
                val goals by hub.goals.collectAsState()
                // goal is null when growth is not loaded, its goals list is null, or no entry has
                // this id. GoalPageScreen is still composed in that case and receives the null.
                val goal = goals.growth?.goals?.firstOrNull { it.id == top.id }
                GoalPageScreen(goal, back, goals.growth, hub.growthActions)
            }
            is ShellRoute.Notes -> {
                val day by hub.day.collectAsState()
                // top.open is passed through from the Notes route, which the Day tab pushes with
                // an id.
                NotesScreen(day, top.open, back, hub.notesActions)
            }
            // Opening a scratchpad pushes it under ShellTab.Life; the fourth callback selects the
            // Relay tab without popping.
            ShellRoute.MadeForYou -> MadeForYouScreen(
                life.scratchpads,
                hub::askForScratchpads,
                { id -> nav = nav.push(ShellRoute.Scratchpad(id), ShellTab.Life) },
                { nav = nav.select(ShellTab.Relay) },
                back,
            )
            is ShellRoute.Scratchpad -> ScratchpadScreen(
                top.id,
                life.scratchpads,
                hub::askForScratchpads,
                hub::scratchpad,
                back,
            )
            // Opening an app from the store first pops the Store route and then pushes App under
            // the Life tab. Trace: with stack [Store], opening app x gives [App(x)], so back from
            // the app returns to what was below the Store, not to the Store.
            ShellRoute.Store -> StoreScreen(
                life,
                hub::askForStore,
                hub::install,
                { id -> nav = nav.back().push(ShellRoute.App(id), ShellTab.Life) },
                hub::removeApp,
                hub::openWorkshop,
                hub::closeWorkshop,
                hub::writeApp,
                hub::answerInstall,
                hub::clearLifeNotices,
                back,
            )
            is ShellRoute.App -> {
                // Installed name first, then the store listing, then the bare id.
                val name = life.installed.firstOrNull { it.id == top.id }?.name
                    ?: life.storeCatalog?.apps?.firstOrNull { it.id == top.id }?.name
                    ?: top.id
                InstalledAppScreen(top.id, name, life, hub::showingApp, hub::leftApp, hub::answerAppView, back)
            }
            // Opening a project pushes a Project route under the Life tab. The Project branch
            // below reloads projects by calling askForProjects with false.
            ShellRoute.Projects -> ProjectsScreen(
                life,
                hub::askForProjects,
                { id -> nav = nav.push(ShellRoute.Project(id), ShellTab.Life) },
                { nav = nav.select(ShellTab.Relay) },
                back,
            )
            is ShellRoute.Project -> ProjectScreen(
                top.id,
                life,
                { hub.askForProjects(false) },
                hub::openProject,
                back,
            )
            // Person, Call, CompanyNumber and PeopleSettings are each pushed with ShellTab.Life,
            // so they belong to the Life tab's stack.
            ShellRoute.People -> PeopleScreen(
                people,
                hub::refreshPeople,
                hub::morePeople,
                hub::searchPeople,
                hub::clearPeopleSearch,
                { id -> nav = nav.push(ShellRoute.Person(id), ShellTab.Life) },
                { id -> nav = nav.push(ShellRoute.Call(id), ShellTab.Life) },
                { nav = nav.push(ShellRoute.CompanyNumber, ShellTab.Life) },
                hub::sendContacts,
                hub::uploadCsvList,
                hub::crm,
                { nav = nav.push(ShellRoute.PeopleSettings, ShellTab.Life) },
                back,
            )
            is ShellRoute.Person -> {
                // Derived from the kinds of the currently connected connectors, so it is
                // recomputed whenever connectorsState changes and this branch recomposes.
                val mailConnected = PersonActions.mailConnected(connectors.connected.map { it.id.kind })
                // The send callback returns true only when hub.send yields Composed.Ready, so the
                // screen learns whether the text was composed. Opening a call or a thread pushes
                // the matching route under the Life tab.
                PersonScreen(
                    top.id,
                    people,
                    mailConnected,
                    hub::openPerson,
                    hub::placeCall,
                    hub::putPerson,
                    hub::mergePeople,
                    hub::confirmPerson,
                    { text -> hub.send(text) is Composed.Ready },
                    { id -> nav = nav.push(ShellRoute.Call(id), ShellTab.Life) },
                    hub::crm,
                    { id -> nav = nav.push(ShellRoute.Thread(id), ShellTab.Life) },
                    back,
                )
            }
            is ShellRoute.Thread -> ThreadScreen(top.id, people, hub::crm, back)
            ShellRoute.PeopleSettings -> PeopleSettingsScreen(people, hub::crm, back)
            // FitnessActions is constructed anew on each composition of this branch rather than
            // remembered. Its fourth action opens the Accounts settings page.
            ShellRoute.Fitness -> FitnessScreen(
                fitness,
                FitnessActions(
                    hub::askFitness,
                    hub::runFitness,
                    hub::uploadFitnessPhoto,
                    { openSettings(SettingsPage.Accounts) },
                ),
                back,
            )
            // FinanceActions takes hub::uploadFitnessPhoto as its upload action and hub::send as
            // its send action, and is also rebuilt on each composition.
            ShellRoute.Finance -> FinanceScreen(
                finance,
                FinanceActions(hub::askFinance, hub::runFinance, hub::uploadFitnessPhoto, hub::send),
                back,
            )
            // Shares hub.growthActions with the Goal route's page, and reads the same goals flow.
            ShellRoute.Growth -> {
                val goals by hub.goals.collectAsState()
                GrowthScreen(goals, hub.growthActions, back)
            }
            is ShellRoute.Call -> CallScreen(top.id, people, hub::seenCall, back)
            // Loads through askScreenNote and saves through putScreenNote against the people
            // state.
            ShellRoute.CompanyNumber -> CompanyNumberScreen(
                people,
                hub::askScreenNote,
                hub::putScreenNote,
                back,
            )
            // Automation state comes from life; toggling and clearing the notice go straight to
            // the hub.
            ShellRoute.Automations -> AutomationsScreen(
                life,
                hub::askForAutomations,
                hub::toggleAutomation,
                { nav = nav.select(ShellTab.Relay) },
                { line ->
                    hub.attachments.handOver(app.getString(ideaLine(line)))
                    // handOver receives the resolved idea string before the Relay tab is selected,
                    // and this route stays on the stack beneath.
                    nav = nav.select(ShellTab.Relay)
                },
                hub::clearAutomationNotice,
                back,
            )
            is ShellRoute.Job -> {
                // Opening a job reports it as seen; leaving it reports it closed.
                DisposableEffect(top.rowID) {
                    // Captured in a local so that onDispose closes the same row that was opened,
                    // even after top has changed.
                    val rowID = top.rowID
                    // WorkPeek.opened builds acts from the row id and the current wall-clock time
                    // in milliseconds. Each act goes to hub.workAct with a null second argument,
                    // once per rowID rather than on every recomposition.
                    for (act in WorkPeek.opened(rowID, System.currentTimeMillis())) {
                        hub.workAct(act, null)
                    }
                    // Runs when the Job route leaves composition, or when rowID changes. In that
                    // case the old row is reported as left before the new row's opened acts are
                    // sent.
                    onDispose { hub.leftJob(rowID) }
                }
                // Unlike the Relay tab root, jobEntries is evaluated here on every recomposition
                // rather than remembered.
                JobScreen(
                    top.rowID,
                    jobs,
                    back,
                    hub::loadTranscript,
                    hub::sendToJob,
                    hub::stopJob,
                    { row, request, first, second -> hub.answerJob(row, request, first, second) },
                    hub::superviseJob,
                    feed.board.doneCards,
                    feed.board.jobEntries(jobs.sessions),
                )
            }
            // No route is pushed, so the selected tab's root is shown. The when covers the five
            // tabs: Relay, Work, Day, Goals and Life.
            null -> when (nav.selected) {
                ShellTab.Relay -> {
                    val invite = rememberConversationInvite(hub.hasBox)
                    // Remembered with feed.board and jobs.sessions as keys, so jobEntries runs
                    // again only when either of them changes.
                    val entries = remember(feed.board, jobs.sessions) { feed.board.jobEntries(jobs.sessions) }
                    // invite.leads and invite.atFoot are checked separately. Each true flag fills
                    // its slot: a setup line at the top, or a MeetInviteCard at the foot that
                    // opens the PhoneNumber settings page. A false flag passes null for that slot.
                    val leads: (@Composable () -> Unit)? = if (invite.leads) {
                        { SetupLineHolder(invite).Content() }
                    } else {
                        null
                    }
                    val atFoot: (@Composable () -> Unit)? = if (invite.atFoot) {
                        { MeetInviteCard(invite) { openSettings(SettingsPage.PhoneNumber) } }
                    } else {
                        null
                    }
                    // The send and answer callbacks call keyboardAway.now() before reaching the
                    // hub, while reactions, attachments and sendWithAttachments go to the hub
                    // directly. The status dot is passed as a slot here.
                    ConversationScreen(
                        conversation,
                        hub.hasBox,
                        hub::sendWithAttachments,
                        { words ->
                            keyboardAway.now()
                            hub.send(words)
                        },
                        talk,
                        { card, press ->
                            keyboardAway.now()
                            hub.answer(card, press)
                        },
                        hub::react,
                        AgentName.display(prefs.agentName),
                        quiet,
                        setQuiet,
                        quietSwitch.kept,
                        jobs,
                        entries,
                        feed.board.doneCards,
                        openJob,
                        { nav = nav.openRunning() },
                        listening,
                        { openSettings(null) },
                        hub.attachments,
                        atFoot,
                        { StatusDot() },
                        leads,
                        report,
                        { value ->
                            val line = value.line
                            // A copied value that carries a line is reported through
                            // copiedReplyValue with that line. One whose line is null is reported
                            // through copiedHandoff instead.
                            if (line != null) {
                                hub.copiedReplyValue(line)
                            } else {
                                hub.copiedHandoff()
                            }
                        },
                        work,
                        workActions,
                        voice.session.active,
                    )
                }
                // The Day, Goals and Life tabs take the Header as a slot. The Work tab instead
                // stacks the Header above WorkTab itself in a full-size Column.
                ShellTab.Work -> Column(Modifier.fillMaxSize()) {
                    // The second header argument is true only when hub.hasBox holds and the
                    // conversation link is not open. The Day, Goals and Life headers repeat the
                    // same expression.
                    Header(
                        AgentName.display(prefs.agentName),
                        hub.hasBox && !conversation.linkOpen,
                        quiet,
                        setQuiet,
                        headerWork,
                        { nav = nav.openRunning() },
                        listening,
                        onOpenSettings = { openSettings(null) },
                    )
                    // WorkTab receives the current workAsked value and a callback that clears the
                    // shared state to null.
                    WorkTab(
                        work,
                        feed,
                        conversation,
                        jobs,
                        AgentName.display(prefs.agentName),
                        voice.session.active,
                        workActions,
                        workAsked,
                        { workAsked = null },
                    )
                }
                ShellTab.Day -> {
                    val day by hub.day.collectAsState()
                    // The condition is true once day.day has loaded, or straight away when
                    // hub.hasBox is false. For example, hasBox true with day.day null gives false,
                    // while hasBox false gives true whatever the data.
                    TrackReady("tab.day", day.day != null || !hub.hasBox)
                    // The header slot ignores its argument. Pushes from this tab pass
                    // ShellTab.Day, so Record, Calendar, Photos, Footage, RecordAt and Notes
                    // belong to the Day stack.
                    DayScreen(
                        day,
                        { _ ->
                            Header(
                                AgentName.display(prefs.agentName),
                                hub.hasBox && !conversation.linkOpen,
                                quiet,
                                setQuiet,
                                headerWork,
                                { nav = nav.openRunning() },
                                listening,
                                onOpenSettings = { openSettings(null) },
                            )
                        },
                        hub::askForDay,
                        hub::leaveDay,
                        { nav = nav.select(ShellTab.Relay) },
                        { date -> nav = nav.push(ShellRoute.Record(date), ShellTab.Day) },
                        { date -> nav = nav.push(ShellRoute.Calendar(date), ShellTab.Day) },
                        { nav = nav.push(ShellRoute.Photos, ShellTab.Day) },
                        { nav = nav.push(ShellRoute.Footage, ShellTab.Day) },
                        { date, at, moment -> nav = nav.push(ShellRoute.RecordAt(date, at, moment), ShellTab.Day) },
                        { id -> nav = nav.push(ShellRoute.Notes(id), ShellTab.Day) },
                        hub.notesActions.setReminderDone,
                        hub.hasBox,
                        life.shown,
                        hub::tookShown,
                        hub.attachments,
                    )
                }
                ShellTab.Goals -> {
                    val goals by hub.goals.collectAsState()
                    // The condition is true once either the loop or the growth data is present, or
                    // when there is no box. For example, loop null with growth loaded gives true.
                    TrackReady("tab.goals", goals.loop != null || goals.growth != null || !hub.hasBox)
                    // checkInAsked and revealAsked are passed in together with callbacks that
                    // reset each to null. The last callback stores the revealing flag in the
                    // caller's goalsRevealing state.
                    GoalsScreen(
                        goals,
                        {
                            Header(
                                AgentName.display(prefs.agentName),
                                hub.hasBox && !conversation.linkOpen,
                                quiet,
                                setQuiet,
                                headerWork,
                                { nav = nav.openRunning() },
                                listening,
                                onOpenSettings = { openSettings(null) },
                            )
                        },
                        hub::askForGoals,
                        hub::markMove,
                        { name -> nav = nav.push(ShellRoute.ScoreHistory(name.wire), ShellTab.Goals) },
                        { id -> nav = nav.push(ShellRoute.Goal(id), ShellTab.Goals) },
                        hub::turnOnLoop,
                        hub::retryLoop,
                        { nav = nav.push(ShellRoute.LoopDays, ShellTab.Goals) },
                        { week -> nav = nav.push(ShellRoute.LoopReview(week), ShellTab.Goals) },
                        hub::runLoop,
                        checkInAsked,
                        revealAsked,
                        { checkInAsked = null },
                        { revealAsked = null },
                        { revealing -> goalsRevealing = revealing },
                    )
                }
                // The header slot forwards extra as extraContent. Opening a scratchpad and opening
                // the store both push under the Life tab.
                ShellTab.Life -> LifeScreen(
                    life,
                    { extra ->
                        Header(
                            AgentName.display(prefs.agentName),
                            hub.hasBox && !conversation.linkOpen,
                            quiet,
                            setQuiet,
                            headerWork,
                            { nav = nav.openRunning() },
                            listening,
                            onOpenSettings = { openSettings(null) },
                            extraContent = extra,
                        )
                    },
                    hub::askForScratchpads,
                    { app ->
                        nav = when (app.firstParty) {
                            // The lambda's app parameter shadows the RelayApplication inside this
                            // block. An entry with a null firstParty opens as an App route by id,
                            // each listed first-party kind pushes its own built-in route, and any
                            // other kind falls to else, which leaves nav unchanged.
                            null -> nav.push(ShellRoute.App(app.id), ShellTab.Life)
                            LauncherFirstParty.Scratchpad -> nav.push(ShellRoute.MadeForYou, ShellTab.Life)
                            LauncherFirstParty.Projects -> nav.push(ShellRoute.Projects, ShellTab.Life)
                            LauncherFirstParty.People -> nav.push(ShellRoute.People, ShellTab.Life)
                            LauncherFirstParty.Fitness -> nav.push(ShellRoute.Fitness, ShellTab.Life)
                            LauncherFirstParty.Finance -> nav.push(ShellRoute.Finance, ShellTab.Life)
                            LauncherFirstParty.Growth -> nav.push(ShellRoute.Growth, ShellTab.Life)
                            LauncherFirstParty.Automations -> nav.push(ShellRoute.Automations, ShellTab.Life)
                            else -> nav
                        }
                    },
                    { id -> nav = nav.push(ShellRoute.Scratchpad(id), ShellTab.Life) },
                    hub::removeApp,
                    { nav = nav.push(ShellRoute.Store, ShellTab.Life) },
                )
            }
        }
        // The dot appears only when leadsWithDot(listening) holds and none of the five tab roots
        // is showing, which means a pushed route is on screen. The Relay root already receives a
        // StatusDot through ConversationScreen's slot.
        if (RelayStatus.leadsWithDot(listening) &&
            !nav.isShowingRoot(ShellTab.Relay) &&
            !nav.isShowingRoot(ShellTab.Work) &&
            !nav.isShowingRoot(ShellTab.Day) &&
            !nav.isShowingRoot(ShellTab.Goals) &&
            !nav.isShowingRoot(ShellTab.Life)
        ) {
            // Drawn after the screen inside the same Box and aligned to its top-end corner, so it
            // sits over the screen content.
            Box(Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 18.dp)) {
                StatusDot()
            }
        }
    }
}

// Column content of the relay shell. It holds the captured state and the
// state readers used when the shell's column content is composed.
private class RelayShellContent(
    private val column: ColumnScope,
    private val app: RelayApplication,
    private val navDelegate: ShellBinding,
    private val hub: ConversationHub,
    private val openSettings: (SettingsPage) -> Unit,
    private val prefs: RelayPrefs?,
    private val keyboardAway: KeyboardAway,
    private val talk: () -> Unit,
    private val quiet: Boolean,
    private val setQuiet: (Boolean) -> Unit,
    private val listening: Listening,
    private val checkInAskedState: MutableState<String?>,
    private val revealAskedState: MutableState<String?>,
    private val feedState: State<FeedSession.State>,
    private val conversationState: State<ConversationState>,
    private val jobsState: State<JobsState>,
    private val lifeState: State<LifeSession.State>,
    private val peopleState: State<PeopleSession.State>,
    private val connectorsState: State<ConnectorDirectory?>,
    private val fitnessState: State<FitnessSession.State>,
    private val financeState: State<FinanceSession.State>,
    private val quietStateState: State<QuietSwitch.State?>,
    private val workState: State<WorkSession.State>,
    private val voiceState: State<VoiceCallState>,
    private val headerWork: HeaderWork?,
    private val workAskedState: MutableState<WorkAsked?>,
    private val goalsRevealingState: MutableState<Boolean?>,
) {

    /**
     * Returns the State's current value. When called during composition, the read is tracked like
     * the delegated reads above.
     */
    private fun readDayState16(state: State<DaySession.State>): DaySession.State =
        state.value

    private fun readDayState23(state: State<DaySession.State>): DaySession.State =
        state.value

    /**
     * Same as the day helpers, but for goals state. Each read helper in this class returns
     * state.value unchanged; they differ only in name and in whether they read day or goals state.
     */
    private fun readGoalsState31(state: State<GoalsSession.State>): GoalsSession.State =
        state.value

    private fun readGoalsState34(state: State<GoalsSession.State>): GoalsSession.State =
        state.value

    private fun readGoalsState48(state: State<GoalsSession.State>): GoalsSession.State =
        state.value

    private fun readGoalsState51(state: State<GoalsSession.State>): GoalsSession.State =
        state.value

    private fun readGoalsState54(state: State<GoalsSession.State>): GoalsSession.State =
        state.value

    private fun readGoalsState57(state: State<GoalsSession.State>): GoalsSession.State =
        state.value

    private fun readGoalsState60(state: State<GoalsSession.State>): GoalsSession.State =
        state.value

    private fun readGoalsState63(state: State<GoalsSession.State>): GoalsSession.State =
        state.value

    private fun readDayState65(state: State<DaySession.State>): DaySession.State =
        state.value

    private fun readGoalsState135(state: State<GoalsSession.State>): GoalsSession.State =
        state.value

    private fun readDayState175(state: State<DaySession.State>): DaySession.State =
        state.value

    private fun readGoalsState193(state: State<GoalsSession.State>): GoalsSession.State =
        state.value

}
