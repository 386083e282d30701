package glass.relay.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.steer.ShellBinding
import glass.relay.app.ui.HeaderWork
import glass.relay.app.ui.KeyboardAway
import glass.relay.app.ui.WorkAsked
import glass.relay.bridge.accounts.ConnectorDirectory
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.conversation.QuietSwitch
import glass.relay.bridge.day.DaySession
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.finance.FinanceSession
import glass.relay.bridge.fitness.FitnessSession
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.life.LifeSession
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.shell.Listening
import glass.relay.bridge.shell.SettingsPage
import glass.relay.bridge.voice.VoiceCallState
import glass.relay.bridge.work.WorkSession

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
) : (Composer, Int) -> Unit {

    /**
     * Reading value during composition records the read in the snapshot system, so a later write
     * to this State recomposes the scope that called the reader. Outside composition it only
     * returns the current value and tracks nothing.
     */
    private fun readDayState16(state: State<DaySession.State>): DaySession.State =
        state.value

    /**
     * Day state is passed in as an argument rather than held as a constructor property, so each
     * call reads whichever State the caller holds at that moment.
     */
    private fun readDayState23(state: State<DaySession.State>): DaySession.State =
        state.value

    /**
     * Returns the value current at the time of the call. A caller that keeps the result holds a
     * fixed snapshot and must call again to see later goals updates.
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
