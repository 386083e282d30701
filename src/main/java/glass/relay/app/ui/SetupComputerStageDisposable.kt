package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Gives up the way past when the computer stage leaves the composition.
 */
class SetupComputerStageDisposable(
    private val onOwnsWayPast: (Boolean) -> Unit,
) : DisposableEffectResult {
  /**
   * Always passes false, so leaving the composition releases the way past.
   */
  override fun dispose() = onOwnsWayPast(false)
}
