package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * The disposal of a [DisposableEffect]: it runs its leave block when the screen
 * leaves the composition.
 *
 * @constructor
 *
 * @param onLeave The leave block
 */
private class OnLeaveEffect(private val onLeave: () -> Unit) : DisposableEffectResult {
    /** Runs the leave block. */
    override fun dispose() = onLeave()
}
