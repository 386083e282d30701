package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.app.voice.GlassesFinder

/** Stops the finder when the effect is disposed. */
class NearbyDisposable(private val finder: GlassesFinder) : DisposableEffectResult {
  /**
   * Compose calls this when the effect leaves composition or its keys change.
   */
  override fun dispose() {
    finder.stop()
  }
}
