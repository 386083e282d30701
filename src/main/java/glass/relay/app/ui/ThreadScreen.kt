/*
 * Shows one person's message thread under a bar titled with their username or display name. On
 * entry, and again whenever id changes, it asks the session for the thread; until the session
 * holds it, only the bar is drawn. The list then stacks a chip for earlier messages, the messages
 * or an empty note, the reply-window line, the DM drafts and, while a reply can still be sent, a
 * chip that asks for a draft.
 */
package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.steer.ControlKind

/**
 * One person's Instagram messages, oldest first, with the earlier ones a tap away, how long a
 * reply can still be sent, the reply drafts, and the chip that asks for one.
 */
@Composable
internal fun ThreadScreen(
    id: String,
    state: PeopleSession.State,
    onCrm: ((PeopleSession) -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    // Keyed on id, so opening another thread loads it again; the request goes through onCrm, which
    // hands this lambda the session.
    LaunchedEffect(id) { onCrm { it.thread(id) } }
    val thread = state.threads[id]
    // An empty or missing username falls through to the person's display name, and with neither
    // the title is an empty string.
    val title = thread?.username?.takeIf { it.isNotEmpty() }?.let { "@$it" }
        ?: state.pages[id]?.person?.displayName.orEmpty()

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(title, onBack)
        if (thread == null) return@Column
        val messages = thread.ordered
        // The clock is read once per composition, so the window line changes only when something
        // else recomposes the screen.
        val now = System.currentTimeMillis()
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (thread.more) {
                item(key = "earlier") {
                    ActionChip(Icons.Outlined.History, stringResource(R.string.crm_earlier), "leads.thread.earlier", ControlKind.GO) {
                        // Asks for the page before the first message shown; with no messages the
                        // cursor passed is null.
                        onCrm { it.thread(id, messages.firstOrNull()?.id) }
                    }
                }
            }
            if (messages.isEmpty()) {
                item(key = "none") { LeadScreensNoMessagesItem(this) }
            } else {
                items(messages.size, key = { "dm:" + messages[it].id }) { i -> DmItemContent(messages)(this, i) }
            }
            val window = thread.window(now)
            windowWords(window).takeIf { it.isNotEmpty() }?.let { line ->
                item(key = "window") { Said(line, dim = !window.isOpen) }
            }
            val drafts = state.draftsFor(id).filter { it.isDM }
            items(drafts.size, key = { "draft:" + drafts[it].id }) { i -> DraftItemContent(drafts, state, onCrm)(this, i) }
            // No reply chip once any DM draft is ready or the window has closed.
            if (window.isOpen && drafts.none { it.isReady }) {
                item(key = "draft-reply") { ThreadDraftReplyItem(onCrm, id)(this) }
            }
        }
    }
}
