/*
 * Copies the content of a uri into the target file through the base class's readAndWrite. Progress
 * is measured against the length its asset descriptor reports.
 */
package com.pritezo.wearkit.base.download

import android.content.Context
import android.net.Uri
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.File
import timber.log.Timber

/** Copies a content, resource or file uri into the download directory. */
class UriCopyDownloader(val appContext: Context, fileDir: File?, connectTimeout: Long = 30 * 1000) : FileDownloader(fileDir, connectTimeout) {

    init {
        Timber.i("Init UriCopyDownloader")
    }

    override fun execute(emitter: ObservableEmitter<ProgressResult<File>>, file: File, url: String, md5: String?) {
        try {
            val uri = Uri.parse(url)
            // The length only drives progress. A provider that gives no descriptor, fails, or
            // reports an unknown length yields -1.
            val length = runCatching {
                appContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
            }.getOrNull() ?: -1L
            val input = appContext.contentResolver.openInputStream(uri)
                ?: throw FileDownloadException(msg = "cannot open $url")
            // use closes the stream however readAndWrite ends.
            input.use { readAndWrite(emitter, it, file, length, md5) }
        } catch (e: FileDownloadException) {
            emitter.tryOnError(e)
        } catch (e: Exception) {
            emitter.tryOnError(FileDownloadException(cause = e))
        }
    }
}
