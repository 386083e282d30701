package glass.relay.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import glass.relay.app.ui.ConversationInvite
import glass.relay.app.ui.MeetInviteCard
import glass.relay.bridge.shell.SettingsPage

/**
 * The Meet-invite card holder — wraps [glass.relay.app.ui.MeetInviteCard], whose add-phone
 * action opens the phone number settings page.
 */
internal class MeetInviteContent(
    private val launch: ConversationInvite,
    private val openSettings: (SettingsPage) -> Unit,
) {
    @Composable
    fun Content() {
        // Keyed on openSettings, so the same callback survives recomposition and is rebuilt only
        // when the opener changes; it always opens PhoneNumber.
        val onAddPhone = remember(openSettings) { { openSettings(SettingsPage.PhoneNumber) } }
        MeetInviteCard(
            state = launch,
            onAddNumber = onAddPhone,
        )
    }
}
