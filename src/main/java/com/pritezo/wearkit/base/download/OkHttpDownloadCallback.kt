/*
 * Receives the OkHttp response for one download and passes its body stream to the owning
 * downloader's readAndWrite, so OkHttp results end in the same progress Observable.
 */
package com.pritezo.wearkit.base.download

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class OkHttpDownloadCallback(
    private val emitter: ObservableEmitter<ProgressResult<File>>,
    private val downloader: OkHttpDownloader,
    private val file: File,
    private val md5: String?
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        emitter.tryOnError(FileDownloadException(cause = e))
    }

    override fun onResponse(call: Call, response: Response) {
        // A non-2xx status ends the stream with the HTTP code. The response is closed first
        // because its body is not read.
        if (!response.isSuccessful) {
            response.close()
            emitter.tryOnError(FileDownloadException(msg = "HTTP ${response.code}"))
            return
        }
        val body = response.body
        if (body == null) {
            emitter.tryOnError(FileDownloadException(msg = "empty body"))
            return
        }
        // body.contentLength() is -1 when the length is unknown, and readAndWrite reports that as
        // progress -1.
        try {
            body.byteStream().use { input ->
                downloader.readAndWrite(emitter, input, file, body.contentLength(), md5)
            }
        } catch (e: Exception) {
            emitter.tryOnError(FileDownloadException(cause = e))
        }
    }
}
