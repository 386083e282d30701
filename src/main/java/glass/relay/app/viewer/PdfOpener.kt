/*
 * Opens a file read-only as a PdfDoc, yielding null when opening or parsing throws.
 */
package glass.relay.app.viewer

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.openPdf(file: File): PdfDoc? =
    runCatching {
        @Suppress("BlockingMethodInNonBlockingContext")
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = try {
            PdfRenderer(fd)
        } catch (e: Throwable) {
            // Without this close, a file the renderer rejects would leave its descriptor open.
            fd.close()
            throw e
        }
        PdfDoc(renderer, fd)
    }.getOrNull()
