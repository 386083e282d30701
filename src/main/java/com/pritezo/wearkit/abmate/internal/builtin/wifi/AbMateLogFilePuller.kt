/*
 * Downloads a device's log files over HTTP and reports the transfer as an RxJava event stream.
 * pull first fetches a "log.list" index from the /files/log/ directory of the given address. It
 * parses that index as a JSON array, a JSON object with a "files" array, or plain lines, then
 * downloads each entry in order on a dedicated thread and writes it into saveDir. downloadBytes
 * turns the callback-based HttpTransManager transfer into a blocking call by waiting on a lock
 * until a callback signals finish, failure or cancellation. Disposing the subscription sets a
 * shared canceled flag and interrupts the worker.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import android.content.Context
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import com.pritezo.wearkit.base.wifi.HttpTransManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

/**
 * isP2pConnection is passed as useP2pBinding to every HttpTransManager transfer this instance
 * starts.
 */
internal class AbMateLogFilePuller(
    private val context: Context,
    private val isP2pConnection: Boolean,
) {

    fun pull(fileAddress: String, saveDir: File): Observable<WKFileTransferEvent> {
        // The work runs on a plain Thread started inside create, so subscribing returns at once
        // and all events arrive on that worker thread.
        return Observable.create { emitter ->
            val canceled = AtomicBoolean(false)
            val worker = Thread {
                try {
                    val baseUri = buildLogBaseUri(fileAddress)
                    val listUri = baseUri.resolve("log.list")
                    val listText = downloadText(listUri, canceled)
                    val fileList = parseFileList(listText)
                    // An empty index yields a single OnAllCompleted with two empty lists, then
                    // completion, with no per-file events.
                    if (fileList.isEmpty()) {
                        if (!canceled.get() && !emitter.isDisposed) {
                            emitter.onNext(
                                WKFileTransferEvent.OnAllCompleted(
                                    emptyList(),
                                    emptyList(),
                                )
                            )
                            emitter.onComplete()
                        }
                        return@Thread
                    }
                    val downloadedFiles = ArrayList<File>()
                    // current is the 1-based position used in events, while index is 0-based and
                    // prefixes the file name, so the third entry "app.log" reports 3 of N and is
                    // saved as "2_app.log".
                    fileList.forEachIndexed { index, fileName ->
                        val current = index + 1
                        // Leaving here ends the thread without emitting completion or an error.
                        if (canceled.get() || emitter.isDisposed) {
                            return@Thread
                        }
                        val fileUri = baseUri.resolve(fileName)
                        // An entry ending in "/" has an empty last segment and is saved under the
                        // fallback name, for example "log_4.bin".
                        val pureName = fileUri.path.substringAfterLast('/').ifEmpty { "log_$index.bin" }
                        val targetFile = createUniqueFile(saveDir, "${index}_${pureName}")
                        // The whole file is buffered in memory and written only after the transfer
                        // finishes.
                        val bytes = downloadBytes(fileUri, canceled) { progress, speedKbps ->
                            if (!emitter.isDisposed) {
                                emitter.onNext(
                                    WKFileTransferEvent.OnFileProgress(
                                        current,
                                        fileList.size,
                                        progress,
                                        speedKbps,
                                    )
                                )
                            }
                        }
                        targetFile.writeBytes(bytes)
                        downloadedFiles.add(targetFile)
                        if (!emitter.isDisposed) {
                            emitter.onNext(
                                WKFileTransferEvent.OnFileCompleted(
                                    current,
                                    fileList.size,
                                    "",
                                    targetFile.path,
                                )
                            )
                        }
                    }
                    // The second list holds the saved paths in index order, and the first list is
                    // empty on this path.
                    if (!canceled.get() && !emitter.isDisposed) {
                        emitter.onNext(
                            WKFileTransferEvent.OnAllCompleted(
                                emptyList(),
                                downloadedFiles.map { it.path },
                            )
                        )
                        emitter.onComplete()
                    }
                } catch (t: Throwable) {
                    // Cancellation makes downloadBytes throw, and interrupting a waiting worker
                    // throws InterruptedException, so errors after dispose are dropped rather than
                    // reported.
                    if (!canceled.get()) {
                        emitter.tryOnError(t)
                    }
                }
            }.also { it.start() }

            emitter.setDisposable(Disposable.fromAction {
                canceled.set(true)
                worker.interrupt()
            })
        }
    }

    private fun buildLogBaseUri(fileAddress: String): URI {
        val sourceUri = URI(fileAddress.trim())
        val scheme = sourceUri.scheme
        val host = sourceUri.host
        if (scheme.isNullOrEmpty() || host.isNullOrEmpty()) {
            error("invalid_wifi_file_address")
        }
        val root = URI(sourceUri.scheme, null, sourceUri.host, sourceUri.port, "/", null, null)
        return root.resolve("files/log/")
    }

    /**
     * Text that is empty after trimming yields no files, and lines starting with "#" are skipped
     * in the line format.
     */
    private fun parseFileList(content: String): List<String> {
        val trimmed = content.trim()
        if (trimmed.isEmpty()) {
            return emptyList()
        }
        return try {
            when {
                trimmed.startsWith("[") -> {
                    val arr = JSONArray(trimmed)
                    buildList {
                        for (i in 0 until arr.length()) {
                            add(arr.getString(i))
                        }
                    }
                }

                trimmed.startsWith("{") -> {
                    val json = JSONObject(trimmed)
                    // An object without a "files" array returns an empty list directly from the
                    // function.
                    val arr = json.optJSONArray("files") ?: return emptyList()
                    buildList {
                        for (i in 0 until arr.length()) {
                            add(arr.getString(i))
                        }
                    }
                }

                else -> {
                    trimmed
                        .split('\n')
                        .map { it.trim() }
                        .filter { it.isNotEmpty() && !it.startsWith("#") }
                }
            }
        } catch (_: Throwable) {
            // If the text looks like JSON but fails to parse, or holds a non-string entry, it is
            // split into lines instead.
            trimmed
                .split('\n')
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
        }
    }

    private fun downloadText(uri: URI, canceled: AtomicBoolean): String {
        return String(downloadBytes(uri, canceled), Charsets.UTF_8)
    }

    private fun downloadBytes(
        uri: URI,
        canceled: AtomicBoolean,
        onProgress: ((progress: Int, speedKbps: Double) -> Unit)? = null,
    ): ByteArray {
        val scheme = uri.scheme
        // Only plain http is accepted, so an https address fails here with the scheme in the
        // message.
        if (scheme != "http") {
            error("unsupported_scheme_${scheme}")
        }
        val host = uri.host ?: error("missing_host")
        // A URI without an explicit port reports -1, which maps to 80.
        val port = if (uri.port > 0) uri.port else 80
        val path = buildRequestPath(uri)

        val transManager = HttpTransManager(context)
        val output = ByteArrayOutputStream()
        val lock = Object()
        var completed = false
        var speedKbps = 0.0
        var downloadError: Throwable? = null

        // The first callback only stores the latest speed, which is passed along with the next
        // data chunk's progress.
        transManager.tsGetFile(
            host,
            port,
            path,
            { latestSpeedKbps ->
                speedKbps = latestSpeedKbps.toDouble()
            },
            { chunkBuf, progress, state, _, error ->
                if (canceled.get()) {
                    // After cancellation the callback drops data and just wakes the waiting
                    // thread.
                    synchronized(lock) {
                        completed = true
                        lock.notifyAll()
                    }
                    return@tsGetFile
                }
                // state: 0 = data chunk, 1 = finished, 2 = failed
                when (state) {
                    0 -> {
                        if (chunkBuf.isNotEmpty()) {
                            output.write(chunkBuf)
                        }
                        onProgress?.invoke(progress, speedKbps)
                    }

                    1 -> {
                        synchronized(lock) {
                            completed = true
                            lock.notifyAll()
                        }
                    }

                    2 -> {
                        // A failure with no error object still produces an exception, so the
                        // waiter always sees a cause.
                        downloadError = error ?: IllegalStateException("download_failed")
                        synchronized(lock) {
                            completed = true
                            lock.notifyAll()
                        }
                    }
                }
            },
            useP2pBinding = isP2pConnection,
        )

        synchronized(lock) {
            // The one-second timeout lets the loop re-check the canceled flag even when no
            // callback arrives.
            while (!completed && downloadError == null && !canceled.get()) {
                lock.wait(1000)
            }
        }
        // Cancellation is checked before any stored error, so a canceled download always ends as
        // "download_canceled".
        if (canceled.get()) {
            error("download_canceled")
        }
        downloadError?.let { throw it }
        return output.toByteArray()
    }

    private fun buildRequestPath(uri: URI): String {
        // The raw, still-encoded path and query are used so percent-escapes reach the server
        // unchanged.
        val rawPath = if (uri.rawPath.isNullOrEmpty()) "/" else uri.rawPath!!
        val rawQuery = uri.rawQuery
        return if (rawQuery.isNullOrEmpty()) rawPath else "$rawPath?$rawQuery"
    }

    private fun createUniqueFile(saveDir: File, fileName: String): File {
        val initial = File(saveDir, fileName)
        if (!initial.exists()) {
            return initial
        }
        // With no dot, baseName is the whole name and ext is empty, so "0_log" becomes
        // "0_log_<millis>" and "0_app.log" becomes "0_app_<millis>.log".
        val baseName = fileName.substringBeforeLast('.', fileName)
        val ext = fileName.substringAfterLast('.', "")
        val ts = System.currentTimeMillis()
        val candidate = if (ext.isEmpty()) {
            "${baseName}_$ts"
        } else {
            "${baseName}_$ts.$ext"
        }
        return File(saveDir, candidate)
    }
}
