/*
 * Lets a Compose disposable effect close its CallPlayer when the effect is disposed.
 */
package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.app.people.CallPlayer

/**
 * Tutup [CallPlayer] saat efeknya dibuang.
 */
class CallPlayerDisposable(
    private val player: CallPlayer,
) : DisposableEffectResult {
    /**
     * Compose calls dispose when the effect leaves composition or restarts.
     */
    override fun dispose() = player.close()
}
