package glass.relay.app.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import glass.relay.app.RelayApplication
import glass.relay.bridge.diagnostics.AuthSessions
import glass.relay.bridge.meet.ConnectWait
import glass.relay.bridge.meet.MeetApps
import glass.relay.bridge.meet.MeetProposal
import glass.relay.bridge.openlink.LinkDestination
import glass.relay.app.openlink.LinkPlaces
import java.net.URI
import kotlinx.coroutines.delay

// Sleeps until the wait's next deadline (plus a small margin), lets the wait observe the
// current time, then reports that time. Does nothing when there is no pending deadline.
@Composable
private fun ConnectDeadline(
    wait: ConnectWait,
    tick: Int,
    now: Long,
    moved: (Long) -> Unit,
    waiting: (String) -> Boolean,
) {
    // A new tick or now cancels this sleep and starts one against the fresh deadline.
    LaunchedEffect(tick, now) {
        val deadline = wait.nextDeadline(now) ?: return@LaunchedEffect
        // Clamped at zero so a deadline already past fires at once; the extra 50 ms lands just
        // after it, so 1000 ms left waits 1050.
        delay(maxOf(0L, deadline - ConnectWait.nowMs()) + 50)
        val at = ConnectWait.nowMs()
        wait.observe(at, waiting)
        moved(at)
    }
}

// Asks for the connectors each time the screen is resumed.
@Composable
private fun AskConnectorsWhileShown(app: RelayApplication) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        // The block is cancelled below RESUMED and rerun on each resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            app.askConnectors()
        }
    }
}

private fun openSignIn(context: Context, url: String) {
    LinkPlaces.open(context, url, LinkDestination.Purpose.SignIn(), AuthSessions.Flow.Connector)
}

// The URL's host without a leading "www.", or null when it has none or does not parse.
private fun hostOf(url: String): String? =
    try {
        URI(url).host?.removePrefix("www.")
    } catch (e: Exception) {
        null
    }

@Composable
fun ProposalMark(proposal: MeetProposal) {
    ConnectorGlyph(
        MeetApps.markKey(proposal),
        proposal.name,
        36.dp,
        if (proposal.route is MeetProposal.Route.Site) Icons.Outlined.Language else null,
    )
}
