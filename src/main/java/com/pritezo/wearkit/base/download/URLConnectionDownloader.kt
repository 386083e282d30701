/*
 * Downloads over HttpURLConnection, streaming the response into the shared readAndWrite step and
 * tying the connection's life to the subscription.
 */
package com.pritezo.wearkit.base.download

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import timber.log.Timber

class URLConnectionDownloader(fileDir: File?, connectTimeout: Long = 30 * 1000) : FileDownloader(fileDir, connectTimeout) {

    init {
        Timber.i("Init URLConnectionDownloader")
    }

    override fun execute(emitter: ObservableEmitter<ProgressResult<File>>, file: File, url: String, md5: String?) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = connectTimeout.toInt()
            // Disposing the subscription disconnects the connection, which stops a blocked read.
            emitter.setCancellable {
                disconnectConnection(connection)
            }
            // Asking for identity encoding keeps the reported content length in step with the
            // bytes read, so the progress percentages stay accurate.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.inputStream.use { inputStream ->
                readAndWrite(emitter, inputStream, file, connection.contentLengthLong, md5)
            }
        } catch (e: Exception) {
            emitter.tryOnError(FileDownloadException(cause = e))
        } finally {
            try {
                connection?.disconnect()
            } catch (e: Exception) {
                Timber.w(e)
            }
        }
    }

    companion object {
        private fun disconnectConnection(connection: HttpURLConnection?) {
            try {
                connection!!.disconnect()
            } catch (e: Exception) {
                Timber.w(e)
            }
        }
    }
}
