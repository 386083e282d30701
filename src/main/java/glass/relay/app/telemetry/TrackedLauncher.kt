package glass.relay.app.telemetry

import androidx.activity.compose.ManagedActivityResultLauncher

/** A launcher whose every use is a screen presented: each launch also records the screen it opens. */
class TrackedLauncher<I>(
    private val launcher: ManagedActivityResultLauncher<I, *>,
    private val screen: (I) -> String,
) {
    fun launch(input: I) {
        // The screen is recorded first, so it is logged even if the launch throws.
        Presenters.opened(screen(input))
        launcher.launch(input)
    }
}
