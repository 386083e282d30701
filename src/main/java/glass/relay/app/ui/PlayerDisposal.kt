package glass.relay.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

/** Detaches the slot from playback and releases its player when the slot
 *  leaves composition. */
internal class PlayerDisposal(
    private val playback: VideoPlayback,
    private val id: String,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach comes before release so playback drops this id before its player is freed.
        playback.detach(id)
        try {
            player.release()
        } catch (_: Exception) {
        }
    }
}
