package glass.relay.app.viewer

import android.widget.VideoView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * The frame on screen right now, handed to the stage on a black background.
 */
internal class ViewerVideoFrame(
    private val shown: VideoView,
    private val stage: ViewerStage,
) {
    /**
     * If no frame comes back, nothing is staged and the call returns null.
     */
    suspend operator fun invoke() = frame(shown)?.let { bitmap ->
        stage.onStage(bitmap, shown.resources.displayMetrics.density, Color.Black.toArgb())
    }
}
