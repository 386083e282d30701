package glass.relay.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.steer.ShellBinding
import glass.relay.app.ui.Header
import glass.relay.app.ui.HeaderWork
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.shell.Listening
import glass.relay.bridge.shell.SettingsPage
import glass.relay.bridge.wake.AgentName

/**
 * Header content: the agent's display name, the link dot while the box
 * is known but the link is closed, and taps into the running list and
 * settings.
 */
internal class HeaderContent123(
    private val prefs: RelayPrefs,
    private val hub: ConversationHub,
    private val quiet: Boolean,
    private val headerWork: HeaderWork,
    private val nav: ShellBinding,
    private val listening: Listening,
    private val openSettings: (SettingsPage?) -> Unit,
    private val conversation: State<ConversationState>,
) : @Composable () -> Unit {
    /**
     * Reading conversation.value during composition ties the header to that State, so a change in
     * linkOpen recomposes it and shows or hides the link dot.
     */
    @Composable
    override fun invoke() {
        // The running tap reads nav when tapped, not when composed, so it opens from the page
        // current at that moment. Settings gets null, naming no SettingsPage.
        Header(
            agentName = AgentName.display(prefs.agentName),
            showLinkDot = hub.hasBox && !conversation.value.linkOpen,
            quiet = quiet,
            null,
            work = headerWork,
            onRunningTap = {
                // nav is a delegate; read the current value and store the running page back
                var current by nav
                current = current.openRunning()
            },
            listening = listening,
            onSettingsTap = { openSettings(null) },
        )
    }
}
