package glass.relay.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.steer.ShellBinding
import glass.relay.app.ui.Header
import glass.relay.app.ui.HeaderWork
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.shell.Listening
import glass.relay.bridge.shell.SettingsPage
import glass.relay.bridge.wake.AgentName

/**
 * The shell's [Header]: shows the agent's display name, marks the room while the hub has a box
 * and no link is open, opens the running view through the shell's nav binding, and opens the
 * settings without a specific page.
 */
internal class RelayShellHeader(
    private val prefs: RelayPrefs,
    private val hub: ConversationHub,
    private val quiet: Boolean,
    private val headerWork: HeaderWork,
    private val nav: ShellBinding,
    private val listening: Listening,
    private val openSettings: (SettingsPage?) -> Unit,
    private val conversation: State<ConversationState>,
) {
    @Composable
    fun Content(companion: @Composable () -> Unit) {
        val agentName = AgentName.display(prefs.agentName)
        // The room is marked only when both hold: a box present with a link open shows no room
        // mark.
        val hasRoom = hub.hasBox && !conversation.value.linkOpen
        // Keyed on nav only; the binding is read at click time, so the running view opens from the
        // current nav state.
        val onReport = remember(nav) {
            {
                // The binding delegates the shell's nav state; write back the state with the running view open.
                var shellNav by nav
                shellNav = shellNav.openRunning()
            }
        }
        // Null means no specific page, unlike the invite card, which always opens PhoneNumber.
        val onSettings = remember(openSettings) { { openSettings(null) } }
        Header(
            name = agentName,
            hasRoom = hasRoom,
            quiet = quiet,
            onReport = onReport,
            work = headerWork,
            onSleep = null,
            listening = listening,
            onSettings = onSettings,
            car = companion,
        )
    }
}
