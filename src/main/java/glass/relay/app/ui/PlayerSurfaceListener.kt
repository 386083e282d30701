package glass.relay.app.ui

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

/** Hands each arriving texture to the player and detaches it when the texture
 *  is destroyed; failures while attaching or detaching are ignored. */
internal class PlayerSurfaceListener(
    private val player: MediaPlayer,
) : TextureView.SurfaceTextureListener {
    private var surface: Surface? = null

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        try {
            surface = Surface(texture).also { player.setSurface(it) }
            // While paused, seeking to the current position (at least 1) can show a frame on the
            // new surface.
            if (!player.isPlaying) player.seekTo(maxOf(player.currentPosition, 1))
        } catch (_: Exception) {
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        try {
            player.setSurface(null)
        } catch (_: Exception) {
        }
        surface?.release()
        surface = null
        // Returning true lets TextureView release the texture at once, since the player was
        // already detached.
        return true
    }
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
