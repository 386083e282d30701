/*
 * Builds the app header as a composable that takes its left tool slot at call time, so one
 * instance can serve screens that need different tools. The agent name comes from prefs, the link
 * dot from the hub and the conversation state, and taps feed back into the nav binding and the
 * openSettings callback.
 */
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
 * Header content with a caller-supplied tool slot.
 */
internal class HeaderWithTool136(
    private val prefs: RelayPrefs,
    private val hub: ConversationHub,
    private val quiet: Boolean,
    private val headerWork: HeaderWork,
    private val nav: ShellBinding,
    private val listening: Listening,
    private val openSettings: (SettingsPage?) -> Unit,
    private val conversation: State<ConversationState>,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(leftTool: @Composable () -> Unit) {
        // The dot shows only when the hub has a box and the link is closed; reading
        // conversation.value during composition makes the header recompose whenever that state
        // changes.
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
            leftTool = leftTool,
        )
    }
}
