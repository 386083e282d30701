package glass.relay.app.viewer

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

/**
 * An opened PDF: one renderer, with drawing serialised on [lock] and page ratios memoised by page
 * index in [ratios].
 */
internal class PdfDoc(val renderer: PdfRenderer, private val descriptor: ParcelFileDescriptor) {
    val count: Int = renderer.pageCount
    val lock = Mutex()
    val ratios = ConcurrentHashMap<Int, Float>()

    fun close() {
        // Each close is wrapped on its own, so a failing renderer close still closes the
        // descriptor.
        runCatching(renderer::close)
        runCatching(descriptor::close)
    }
}
