package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.GrowthCard
import glass.relay.bridge.goals.GrowthGoal
import glass.relay.bridge.goals.GrowthItem
import glass.relay.bridge.goals.GrowthPhase
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthState
import glass.relay.bridge.goals.GrowthTrack
import glass.relay.bridge.goals.GrowthVerdict
import glass.relay.bridge.goals.GrowthWire
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

/**
 * Growth, opened from Life: the sections (listen, journal, habits), the goals and curiosities,
 * the suggestions and the past, each opening its own page. Back closes an open page first.
 */
@Composable
fun GrowthScreen(state: GoalsSession.State, actions: GrowthActions, onBack: () -> Unit) {
    LaunchedEffect(Unit) { actions.ask() }
    val growth = state.growth
    var page by remember { mutableStateOf<GrowthPage?>(null) }
    var suggested by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf<GrowthAdding?>(null) }
    val close: () -> Unit = { if (page != null) page = null else if (suggested) suggested = false else onBack() }
    BackHandler(onBack = close)
    val shown = page
    when {
        shown != null -> GrowthPageContent(shown, growth, actions, { page = it }, { page = null })
        suggested -> GrowthSuggestedPage(growth, actions) { suggested = false }
        else -> Column(Modifier.fillMaxSize().background(Palette.ground)) {
            val phase = GrowthPhase.of(growth, state.link)
            PushedBar(stringResource(R.string.life_tile_growth), onBack) {
                if (phase.offersAdding) {
                    GrowthAddMenu({ adding = it }, if (phase.offersLookAgain) ({ GrowthWire.bootstrapRun().let { actions.run(it) {} } }) else null)
                }
            }
            val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
            when {
                growth == null || !growth.available -> GrowthEmpty(phase)
                else -> GrowthList {
                    item(key = "sections") { GrowthGroup { GrowthSectionsGroup(growth, { page = it })() } }
                    if (growth.homeGoals.isNotEmpty() || growth.curiosities.isNotEmpty() || growth.proposals.isNotEmpty() || growth.past > 0) {
                        item(key = "home") { GrowthHomeItemLambda(growth, locale, { suggested = true }, { page = it })(this) }
                    }
                    phase.emptyLine?.let { item(key = "empty") { GrowthEmpty(phase) } }
                }
            }
        }
    }
    adding?.let { GrowthAddSheet(it, growth, actions) { adding = null } }
}

/** The line a growth surface shows while it has nothing of its own. */
@Composable
private fun GrowthEmpty(phase: GrowthPhase) {
    val line = phase.emptyLine ?: return
    EmptyState(
        Icons.Outlined.Flag,
        when (line) {
            GrowthPhase.EmptyLine.NotConnected -> R.string.growth_empty_not_connected
            GrowthPhase.EmptyLine.NotAvailable -> R.string.growth_empty_not_available
            GrowthPhase.EmptyLine.NoGoals -> R.string.growth_empty_no_goals
            GrowthPhase.EmptyLine.SayAGoal -> R.string.growth_empty_say_goal
        },
    )
}

/** One growth page, by what it is. */
@Composable
internal fun GrowthPageContent(
    page: GrowthPage,
    growth: GrowthState?,
    actions: GrowthActions,
    open: (GrowthPage) -> Unit,
    onBack: () -> Unit,
) {
    when (page) {
        GrowthPage.Listen -> GrowthListenPage(growth?.listen.orEmpty(), actions, onBack)
        GrowthPage.Journal -> GrowthJournalPage(growth, actions, open, onBack)
        is GrowthPage.Entry -> GrowthEntryPage(page.row, growth, actions, onBack)
        GrowthPage.Past -> GrowthPastPage(actions, onBack)
        GrowthPage.Habits -> GrowthHabitsPage(growth, actions, onBack)
        is GrowthPage.Goal -> GoalPageScreen(growth?.goal(page.id) ?: page.opened, onBack, growth, actions)
        is GrowthPage.Curiosity -> GrowthTrackPage(growth?.curiosity(page.id), growth, actions, open, onBack)
        is GrowthPage.Subject -> GrowthSubjectPage(page.trackID, growth, open, onBack)
        is GrowthPage.Practice -> GrowthPracticePage(page.trackID, page.stepID, actions, onBack)
        is GrowthPage.Step -> GrowthPracticePage(page.trackID, page.stepID, actions, onBack)
    }
}

/**
 * One goal: its words, why and latest note, practice when its path has cards due, how much is
 * remembered, its subjects, and what there is to hear for it. Pages it opens stack on it.
 */
@Composable
fun GoalPageScreen(goal: GrowthGoal?, onBack: () -> Unit, growth: GrowthState?, actions: GrowthActions) {
    var page by remember { mutableStateOf<GrowthPage?>(null) }
    val shown = page
    if (shown != null) {
        BackHandler { page = null }
        GrowthPageContent(shown, growth, actions, { page = it }, { page = null })
        return
    }
    BackHandler(onBack = onBack)
    val starting = remember { mutableStateOf<String?>(null) }
    val fault = remember { mutableStateOf<GrowthResult?>(null) }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar("", onBack)
        if (goal == null) {
            // Blank while growth is read, or when no goal has this id.
            Box(Modifier.fillMaxSize())
            return@Column
        }
        val listening = growth?.listening(goal).orEmpty()
        GrowthList {
            item(key = "head") { GrowthGoalHeaderItem(goal, goal.track) }
            goal.track?.takeIf { it.offersPractice }?.let { track -> item(key = "practice") { GrowthPracticeItem({ page = it }, track) } }
            goal.track?.let { track -> item(key = "remembered") { GrowthRememberedItem(track) } }
            if (goal.shownSubjects.isNotEmpty()) item(key = "subjects") { GrowthSubjectsItem(goal.shownSubjects) { page = it } }
            if (listening.isNotEmpty()) item(key = "listen") { GrowthGoalItemLambda(listening, actions, starting, fault)(this) }
            item(key = "fault") { GrowthFaultItem(fault) }
        }
    }
}

/** A curiosity's own page: like a goal's, for its track alone. */
@Composable
private fun GrowthTrackPage(
    track: GrowthTrack?,
    growth: GrowthState?,
    actions: GrowthActions,
    open: (GrowthPage) -> Unit,
    onBack: () -> Unit,
) {
    val starting = remember { mutableStateOf<String?>(null) }
    val fault = remember { mutableStateOf<GrowthResult?>(null) }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar("", onBack)
        if (track == null) {
            Box(Modifier.fillMaxSize())
            return@Column
        }
        val listening = growth?.listening(track).orEmpty()
        GrowthList {
            item(key = "head") { GrowthGoalHeaderItem(null, track) }
            if (track.offersPractice) item(key = "practice") { GrowthPracticeItem(open, track) }
            item(key = "remembered") { GrowthRememberedItem(track) }
            if (listening.isNotEmpty()) item(key = "listen") { GrowthGoalItemLambda(listening, actions, starting, fault)(this) }
            item(key = "fault") { GrowthFaultItem(fault) }
        }
    }
}

/** A subject of a goal: its steps, each opening its practice. */
@Composable
private fun GrowthSubjectPage(trackID: String, growth: GrowthState?, open: (GrowthPage) -> Unit, onBack: () -> Unit) {
    val subject = growth?.subject(trackID)
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(subject?.topic ?: stringResource(R.string.growth_your_path), onBack)
        if (subject == null) {
            Box(Modifier.fillMaxSize())
            return@Column
        }
        GrowthList {
            item(key = "steps") { with(GrowthSubjectItem(subject, open)) { invoke() } }
        }
    }
}

/** What there is to hear, each started by a tap; one at a time. */
@Composable
private fun GrowthListenPage(items: List<GrowthItem>, actions: GrowthActions, onBack: () -> Unit) {
    val starting = remember { mutableStateOf<String?>(null) }
    val fault = remember { mutableStateOf<GrowthResult?>(null) }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.growth_listen), onBack) {
            Box(Modifier.padding(end = 4.dp)) {
                Pill(stringResource(R.string.growth_refresh), false, true, "growth.listen.refresh", ControlKind.SET) {
                    actions.run(GrowthWire.listenRefresh()) { r -> fault.value = if (r.ok) null else r }
                }
            }
        }
        if (items.isEmpty()) {
            EmptyState(Icons.Outlined.Headphones, R.string.growth_listen_empty)
            growthSentence(fault.value)?.let { Box(Modifier.padding(20.dp)) { GrowthFault(it) } }
        } else {
            GrowthList {
                item(key = "fault") { GrowthListenFault(fault) }
                item(key = "items") { GrowthListenItem(items, actions, starting, fault) }
            }
        }
    }
}

/** The suggestions the growth arc turned up, each kept or put aside. */
@Composable
private fun GrowthSuggestedPage(growth: GrowthState?, actions: GrowthActions, onBack: () -> Unit) {
    val deciding = remember { mutableStateOf<String?>(null) }
    val fault = remember { mutableStateOf<GrowthResult?>(null) }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.growth_suggested), onBack)
        GrowthList {
            item(key = "fault") { GrowthFaultItem(fault) }
            growth?.proposals.orEmpty().forEach { proposal ->
                item(key = "proposal:${proposal.id}") {
                    CardBox {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            androidx.compose.material3.Icon(Icons.Outlined.Lightbulb, null, tint = Palette.inkMid)
                            Text(proposal.words, color = Palette.ink, style = RelayType.body)
                        }
                        proposal.why?.let { CardNote(it) }
                        proposal.evidence?.let { CardNote(it) }
                        if (deciding.value == proposal.id) {
                            GrowthWorking(R.string.growth_saving)
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Pill(stringResource(R.string.growth_keep), true, true, "growth.proposal.keep", ControlKind.ANSWER, detail = proposal.id) {
                                    decide(GrowthWire.proposalKeep(proposal.id), proposal.id, actions, deciding, fault)
                                }
                                Pill(stringResource(R.string.growth_not_now), false, true, "growth.proposal.dismiss", ControlKind.ANSWER, detail = proposal.id) {
                                    decide(GrowthWire.proposalDismiss(proposal.id), proposal.id, actions, deciding, fault)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Sends one answer to a suggestion, showing it as saving until it is answered. */
private fun decide(
    command: glass.relay.bridge.goals.GrowthCommand?,
    id: String,
    actions: GrowthActions,
    deciding: MutableState<String?>,
    fault: MutableState<GrowthResult?>,
) {
    if (command == null || deciding.value != null) return
    deciding.value = id
    fault.value = null
    actions.run(command) { r ->
        deciding.value = null
        fault.value = if (r.ok) null else r
    }
}

/**
 * Practice for a track, or one step of it: the next cards are read, each prompt shown until the
 * answer is asked for, then graded missed or got, which brings the next card.
 */
@Composable
private fun GrowthPracticePage(trackID: String?, stepID: String?, actions: GrowthActions, onBack: () -> Unit) {
    var cards by remember { mutableStateOf<List<GrowthCard>?>(null) }
    var index by remember { mutableStateOf(0) }
    var answered by remember { mutableStateOf(false) }
    var fault by remember { mutableStateOf<GrowthResult?>(null) }
    LaunchedEffect(trackID, stepID) {
        actions.run(GrowthWire.practiceNext(trackID, stepID)) { r ->
            fault = if (r.ok) null else r
            cards = r.cards.orEmpty()
            index = 0
            answered = false
        }
    }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.growth_practice), onBack)
        val all = cards
        val card = all?.getOrNull(index)
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            when {
                all == null -> GrowthWorking(R.string.growth_getting_cards)
                card == null -> EmptyState(Icons.Outlined.School, R.string.growth_nothing_to_practise)
                else -> {
                    Text(card.prompt, color = Palette.ink, style = RelayType.headline)
                    if (answered) {
                        Text(card.answer, color = Palette.ink, style = RelayType.body)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            listOf(GrowthVerdict.Missed to R.string.growth_missed, GrowthVerdict.Got to R.string.growth_got_it).forEach { (verdict, words) ->
                                Pill(stringResource(words), verdict == GrowthVerdict.Got, true, "growth.practice.grade", ControlKind.ANSWER, detail = verdict.wire) {
                                    GrowthWire.practiceGrade(card.id, verdict)?.let { command ->
                                        actions.run(command) { r -> fault = if (r.ok) null else r }
                                    }
                                    answered = false
                                    index += 1
                                }
                            }
                        }
                    } else {
                        Pill(stringResource(R.string.growth_show_answer), true, true, "growth.practice.show", ControlKind.SET, wide = true) {
                            answered = true
                        }
                    }
                }
            }
            growthSentence(fault)?.let { GrowthFault(it) }
        }
    }
}
