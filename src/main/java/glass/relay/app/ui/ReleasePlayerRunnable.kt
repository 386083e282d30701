package glass.relay.app.ui

import android.media.MediaPlayer

/**
 * Releases the [MediaPlayer]; meant to run on a background thread.
 */
internal class ReleasePlayerRunnable(private val player: MediaPlayer) : Runnable {
    override fun run() {
        // Any exception from release is caught, so it cannot escape the background thread.
        try {
            player.release()
        } catch (_: Exception) {
            // Failures while releasing are ignored.
        }
    }
}
