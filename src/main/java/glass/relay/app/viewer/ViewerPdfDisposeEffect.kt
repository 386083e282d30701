/*
 * Clears stage.pageAt to null when the owning disposable effect ends.
 */
package glass.relay.app.viewer

import androidx.compose.runtime.DisposableEffectResult

private class ViewerPdfDisposeEffect(private val stage: ViewerStage) : DisposableEffectResult {
  override fun dispose() {
    stage.pageAt = null
  }
}
