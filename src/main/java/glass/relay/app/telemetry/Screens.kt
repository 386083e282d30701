package glass.relay.app.telemetry

import glass.relay.bridge.diagnostics.ScreenReady
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import glass.relay.bridge.diagnostics.AlertTrail
import glass.relay.bridge.diagnostics.AppEventOutcome
import glass.relay.bridge.diagnostics.ConnectTrail
import glass.relay.bridge.diagnostics.Shown

/** Reports screens appearing and leaving to the event log. */
object Screens {
    fun appeared(name: String) {
        Telemetry.events.screenAppeared(name)
        // Loader screens do not count as ready on appearance.
        if (name !in ScreenReady.loaders) Telemetry.firstScreenReady()
        // Both appearing and leaving count as an answer for TapWatch and refresh the remembered
        // front screen.
        TapWatch.answered()
        Telemetry.rememberFront()
    }

    fun left(name: String) {
        Telemetry.events.screenLeft(name)
        TapWatch.answered()
        Telemetry.rememberFront()
    }
}

/**
 * Compose helpers that record screen journeys, alerts, errors and wait spans.
 *
 * Attach with TrackScreen, TrackAlert, TrackError, TrackWait, and TrackReady.
 */

/** Screen journey, including composition disposal when the user leaves it for any reason. */
@Composable
fun TrackScreen(name: String) {
    // A new name disposes the old one first, so left precedes the next appeared.
    DisposableEffect(name) {
        Screens.appeared(name)
        onDispose { Screens.left(name) }
    }
}

/** First render of one screen, reported once it is ready. */
@Composable
fun TrackReady(name: String, ready: Boolean = true) {
    // Re-runs when ready turns true, so a screen that starts not ready still reports.
    LaunchedEffect(name, ready) {
        if (!ready) return@LaunchedEffect
        Telemetry.events.screenReady(name)
        Telemetry.firstScreenReady()
    }
}

/** Alert dwell. Removing the alert from composition records its disposal. */
@Composable
fun TrackAlert(id: String) {
    DisposableEffect(id) {
        // The value from shown is kept so disposal closes this same showing.
        val shown = AlertTrail.shared.shown(id)
        onDispose { AlertTrail.shared.gone(id, shown) }
    }
}

/** A visible error, reported when the key changes. */
@Composable
fun TrackError(key: String) {
    LaunchedEffect(key) { Shown.error(key) }
}

/**
 * One user-perceived wait. The span exists for the composition. Removal ends it
 * as cancelled; an explicit [ended] outcome ends it with that outcome. Stall is
 * recorded separately and does not end the span.
 */
@Composable
fun TrackWait(
    key: String,
    detail: String? = null,
    ended: AppEventOutcome? = null,
    stalled: Boolean = false,
) {
    DisposableEffect(key) {
        ConnectTrail.shared.begin(key, detail)
        // Disposal always ends the span as Cancelled, including after an explicit outcome was
        // already reported.
        onDispose { ConnectTrail.shared.end(key, AppEventOutcome.Cancelled) }
    }

    // Keyed on the outcome alone, so a null outcome records nothing and the same outcome is not
    // reported again while it stays unchanged.
    LaunchedEffect(ended) {
        ended?.let { ConnectTrail.shared.end(key, it) }
    }

    // Reports only when stalled becomes true; staying true across recompositions does not repeat
    // it.
    LaunchedEffect(stalled) {
        if (stalled) ConnectTrail.shared.stalled(key)
    }
}
