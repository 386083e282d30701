package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Calls [onLeft] with the installed app's [id] when the screen leaves.
 */
internal class InstalledAppScreenDisposable(
    private val onLeft: (String) -> Unit,
    private val id: String,
) : DisposableEffectResult {
    /**
     * Passes the id given at construction, even if the screen's id changed later.
     */
    override fun dispose() {
        onLeft(id)
    }
}
