/*
 * Renders one PDF page for a Compose produceState. Off the main thread and under the document's
 * lock, it records the page's aspect ratio in the shared ratios, draws the page onto a white
 * bitmap of the given width, and publishes it. Any failure publishes null.
 */
package glass.relay.app.viewer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Renders page [index] of [pdf] at [width] px wide into the produced state, holding the document's lock; null when rendering fails. */
internal class PdfPageImage(private val pdf: PdfDoc, private val index: Int, private val width: Int) : suspend (ProduceStateScope<ImageBitmap?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<ImageBitmap?>) {
        scope.value = withContext(Dispatchers.IO) {
            // PdfRenderer allows only one open page at a time, so renders of the same document
            // take turns on this lock.
            pdf.lock.withLock {
                runCatching {
                    pdf.renderer.openPage(index).use { page ->
                        pdf.ratios[index] = page.width.toFloat() / page.height.coerceAtLeast(1)
                        // Height keeps the page's aspect ratio. Width 600 on a 612×792 page gives
                        // 600*792/612 ≈ 776.5, truncated to 776. coerceAtLeast(1) stops a
                        // zero-sized bitmap.
                        val height = (width.toFloat() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap.asImageBitmap()
                    }
                }.getOrNull()
            }
        }
    }
}
