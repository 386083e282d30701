package glass.relay.app.viewer

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Disposes the audio viewer's `MediaPlayer`: stops it (ignoring any failure),
 * releases it and clears the player state.
 */
internal class ViewerAudioDisposer(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A failed stop must not block release or the state reset.
        runCatching { player.stop() }
        player.release()
        // Cleared after release, so the state never keeps a released player.
        playerState.value = null
    }
}
