package glass.relay.app.viewer

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that decodes the picture file. */
internal class ViewerPictureDecode(private val file: File) : suspend (CoroutineScope) -> ImageBitmap {
  /**
   * Each run decodes the file anew, passing 3_000 unchanged to decode.
   */
  override suspend fun invoke(scope: CoroutineScope): ImageBitmap = decode(file, 3_000)
}
