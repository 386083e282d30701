/*
 * Downloads a url over HTTP for the FileDownloader base. execute builds a request that asks for
 * the body uncompressed and ties disposal of the emitter to cancelling the call. It then hands the
 * response to OkHttpDownloadCallback asynchronously.
 */
package com.pritezo.wearkit.base.download

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class OkHttpDownloader(fileDir: File?, connectTimeout: Long = 30 * 1000) : FileDownloader(fileDir, connectTimeout) {

    /**
     * There is one client per downloader, with the connect timeout in milliseconds (30 000 by
     * default).
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        .build()

    init {
        Timber.i("Init OkHttpDownloader")
    }

    override fun execute(emitter: ObservableEmitter<ProgressResult<File>>, file: File, url: String, md5: String?) {
        val call = try {
            // A malformed url makes the builder throw, and that becomes a FileDownloadException
            // with ERROR_DOWNLOAD.
            client.newCall(Request.Builder().url(url).header("Accept-Encoding", "identity").build())
        } catch (e: Exception) {
            emitter.tryOnError(FileDownloadException(cause = e))
            return
        }
        // This is set before enqueue, so disposing the stream cancels the call at any stage.
        emitter.setCancellable { call.cancel() }
        call.enqueue(OkHttpDownloadCallback(emitter, this, file, md5))
    }
}
