/*
 * Bridges a TextureView's surface texture into a shared Surface holder: a new Surface wraps the
 * texture when it becomes available, and on destruction the holder is cleared before the old
 * Surface is released, so readers never pick up a released one. Returning true lets the
 * TextureView release the SurfaceTexture itself. Size changes and frame updates are ignored.
 */
package glass.relay.app.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState

class TourVideoSurfaceListener internal constructor(private val surface: MutableState<Surface?>) :
    TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface.value = Surface(texture)
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        val previous = surface.value
        surface.value = null
        previous?.release()
        return true
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
