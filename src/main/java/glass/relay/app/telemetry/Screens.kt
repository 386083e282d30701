package glass.relay.app.telemetry

import glass.relay.bridge.diagnostics.ScreenReady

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
