package glass.relay.app

import androidx.compose.runtime.Composable
import glass.relay.app.ui.ConversationInvite
import glass.relay.app.ui.SetupLineCard

/**
 * The setup-line card holder — wraps [glass.relay.app.ui.SetupLineCard] for the given invite.
 */
internal class SetupLineHolder(private val launch: ConversationInvite) {
    @Composable
    fun Content() {
        // Holds no state of its own; the invite given at construction is passed on unchanged.
        SetupLineCard(launch)
    }
}
