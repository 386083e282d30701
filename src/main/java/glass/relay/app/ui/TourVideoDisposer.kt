package glass.relay.app.ui

import android.media.MediaPlayer
import android.view.Surface
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class TourVideoDisposer(
    private val player: MediaPlayer,
    private val surface: MutableState<Surface?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The player is released on a separate thread; the surface is released here.
        Thread(ReleasePlayerRunnable(player)).start()
        surface.value?.release()
    }
}
