package glass.relay.app.meet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.meet.MeetJournal
import glass.relay.bridge.onboarding.MeetWhenReady

import kotlinx.coroutines.delay

/**
 * While setup is waiting for a box, polls every five seconds until the pairing can dial, then
 * reports it through [boxAnswered] and calls [onAnswered].
 *
 * When [beatOnScreen] is set and the screen is resumed, the watch only listens; otherwise it
 * also asks the claimant to claim a box on each pass.
 */
@Composable
fun MeetReadyWatch(prefs: RelayPrefs, beatOnScreen: Boolean, onAnswered: () -> Unit) {
    val context = LocalContext.current
    val relay = remember { RelayApplication.from(context) }
    val waitingSince by SetupSheet.waitingSince.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Lets the running loop call the latest onAnswered without restarting the effect.
    val answered by rememberUpdatedState(onAnswered)

    // Restarts only when waitingSince or beatOnScreen change; the lifecycle is re-read on each
    // pass instead.
    LaunchedEffect(waitingSince, beatOnScreen) {
        val since = MeetWhenReady.waitingSince(waitingSince)
        // When this declines at start, no pass runs and neither the journal, the notification nor
        // onAnswered happens.
        if (!MeetWhenReady.watches(since, relay.boxes.pairing.canDial, System.currentTimeMillis())) {
            return@LaunchedEffect
        }
        while (true) {
            val beating = beatOnScreen && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            // Foreground with the beat on screen it listens and does not dial.
            if (!beating) relay.claimant.claimIfNeeded(relay.account.state)
            if (relay.boxes.pairing.canDial) break
            // Passes false for canDial, since it was just checked; running out here returns
            // without reporting an answer.
            if (!MeetWhenReady.watches(since, false, System.currentTimeMillis())) return@LaunchedEffect
            delay(5_000)
        }
        // The resumed state is read again here and may differ from the last pass.
        boxAnswered(relay, prefs, since, beatOnScreen, lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        answered()
    }
}

/**
 * Journals the answer unless the screen is showing the beat, and posts a local notification
 * when [MeetWhenReady.notifies] allows it.
 */
private fun boxAnswered(
    app: RelayApplication,
    prefs: RelayPrefs,
    waitingSince: Long?,
    beatOnScreen: Boolean,
    active: Boolean,
) {
    val now = System.currentTimeMillis()
    val waited = waitingSince?.let { MeetJournal.seconds(it, now) }

    if (!active || !beatOnScreen) {
        AppJournal.shared.record(MeetWhenReady.journal(MeetWhenReady.Away.Answered, waited, now))
    }

    if (!MeetWhenReady.notifies(
            active,
            waitingSince,
            now,
            prefs.meetReadyNotified,
            app.live.notificationsAllowed(),
        )
    ) return

    val title = app.getString(R.string.setup_ready_title)
    val body = app.getString(R.string.setup_ready_notification_body)
    // The flag is set only when the post succeeds, so a failed post can be tried again on a later
    // answer.
    if (app.live.local(MeetWhenReady.notification(title, body, prefs.quiet))) {
        prefs.meetReadyNotified = true
        AppJournal.shared.record(MeetWhenReady.journal(MeetWhenReady.Away.Notified, waited, now))
    }
}
