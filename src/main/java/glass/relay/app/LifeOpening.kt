package glass.relay.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.steer.ShellBinding
import glass.relay.bridge.life.LifeSession
import glass.relay.bridge.shell.ShellOpening

/**
 * The launch the box asked for (`app.show`): the app opens where its tile leads, on whichever tab is in
 * front, and the session hears that the launch was taken.
 */
@Composable
internal fun LifeOpening(hub: ConversationHub, navBinding: ShellBinding, lifeState: State<LifeSession.State>) {
    var nav by navBinding
    val opening = lifeState.value.opening
    LaunchedEffect(opening) {
        val show = opening?.show ?: return@LaunchedEffect
        val (next, landed) = nav.open(show.app, show.date)
        // An app that lands in the settings opens the sheet at its root.
        nav = if (landed == ShellOpening.Settings) next.openSettings() else next
        hub.tookOpening()
    }
}
