/*
 * Fetches run on one worker thread, each transfer waits on a private lock in steps of
 * WATCHDOG_INTERVAL_MS while HttpTransManager callbacks fill Ref holders, and the result is read
 * only after the wait ends. Two pieces of state are shared with [cancel]: the isCancelled flag,
 * checked by every wait loop and before each file, and the transfers list, where every open
 * transfer is kept between track and untrack so a cancel can close it. Call [requestFileList] or
 * [startDownload] before [cancel], because cancel shuts the executor down for good.
 */
package com.pritezo.aibuds.earphone

import android.content.Context
import com.pritezo.wearkit.base.wifi.HttpTransManager
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Pulls the glasses' media over their Wi-Fi file server: `<base>/media.config` lists the files,
 * then each is fetched from `<base><name>` into the save directory, one after another. Work runs
 * on a thread of its own; [cancel] stops it and the transfer under way.
 */
class MediaDownloadManager(
    private val context: Context,
    private val isP2pConnection: Boolean,
) {
    /**
     * Only [cancel] sets this and nothing clears it, so once set every later wait ends at once and
     * every later result counts as failed.
     */
    val isCancelled = AtomicBoolean(false)

    /** The latest transfer speed the file server reported, in KB/s. */
    val currentSpeed = AtomicInteger(0)

    /**
     * One thread, so queued file-list and download tasks run strictly in the order they were
     * submitted, never side by side.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "MediaDownload") }
    /**
     * Transfers open right now, guarded by its own monitor; [cancel] closes and empties it.
     */
    private val transfers = ArrayList<Closeable>()

    fun requestFileList(baseUrl: String, onSuccess: (List<String>) -> Unit, onError: (String) -> Unit) {
        // Queued behind any earlier work on the single worker thread.
        executor.execute(RequestFileListTask(baseUrl, this, onSuccess, onError))
    }

    fun startDownload(
        baseUrl: String,
        savePath: String,
        onProgress: (fileIndex: Int, total: Int, progress: Int, speed: Double) -> Unit,
        onFileCompleted: (fileIndex: Int, total: Int, filePath: String, deviceFileName: String) -> Unit = StartDownloadNoop,
        onComplete: (savedFiles: List<String>, deviceFiles: List<String>, total: Int) -> Unit,
        onError: (String) -> Unit,
    ) {
        // The onFileCompleted callback defaults to StartDownloadNoop.
        executor.execute(StartDownloadTask(baseUrl, savePath, this, onProgress, onFileCompleted, onComplete, onError))
    }

    /**
     * Sets the flag before closing, so a transfer that calls track after this point sees it and
     * closes itself; shutdownNow then interrupts the worker, breaking any lock.wait it is in.
     * Later requests are rejected by the stopped executor.
     */
    fun cancel() {
        isCancelled.set(true)
        synchronized(transfers) {
            transfers.forEach { runCatching { it.close() } }
            transfers.clear()
        }
        executor.shutdownNow()
    }

    /** Fetches media.config and lists its file names; throws when it cannot be had. */
    fun downloadAndParseMediaConfig(configUrl: String): List<String> {
        // Ref holders let the callback lambdas write results that this thread reads once the wait
        // is over.
        val content = Ref.ObjectRef<String>().apply { element = "" }
        val problem = Ref.ObjectRef<Throwable?>()
        val lock = Object()
        val done = AtomicBoolean(false)
        val collect = DownloadConfigChunkCollector(content, lock, problem)
        val uri = URI(configUrl)
        val transfer = HttpTransManager(context).tsGetFile(
            uri.host ?: error("missing_host"),
            if (uri.port > 0) uri.port else 80,
            requestPath(uri),
            DownloadConfigProgressNoop,
            { data, progress, status, length, failure ->
                // Status 1 (done) and 2 (failed) end the wait.
                collect(data, progress, status, length, failure)
                // Any status other than downloading ends the wait, whether or not the transfer
                // succeeded.
                if (status != HttpTransManager.STATUS_DOWNLOADING) done.set(true)
            },
            useP2pBinding = isP2pConnection,
        )
        // Tracked before the wait so a cancel during it closes the transfer.
        track(transfer)
        val deadline = System.currentTimeMillis() + CONFIG_TIMEOUT_MS
        try {
            synchronized(lock) {
                // Wakes at least once a second even if nothing notifies the lock, so both the
                // cancel flag and the 30 s deadline are rechecked.
                while (!done.get() && !isCancelled.get() && System.currentTimeMillis() < deadline) lock.wait(WATCHDOG_INTERVAL_MS)
            }
        } finally {
            // Runs on interrupt too, so the transfer never stays in the list or open.
            untrack(transfer)
            runCatching { transfer.close() }
        }
        // Order of checks: a cancel is reported as cancelled even if the transfer also failed, and
        // a failure wins over a timeout.
        if (isCancelled.get()) error("download_canceled")
        problem.element?.let { throw it }
        // Not done here means the deadline passed.
        if (!done.get()) error("media.config timed out")
        return parseFileList(content.element)
    }

    /** The save directory, made when missing; null when it cannot be. */
    fun createBaseDirectory(path: String): File? {
        val dir = File(path)
        // An existing directory is returned as is; null when the path is a plain file or mkdirs
        // fails.
        return if (dir.isDirectory || dir.mkdirs()) dir else null
    }

    /**
     * Fetches every file of [fileList]; a file that fails is kept out of the saved list and named in
     * the failed one. Returns (saved paths, failed device names).
     */
    fun downloadAllFiles(
        baseUrl: String,
        fileList: List<String>,
        baseDir: File,
        onProgress: (Int, Int, Int, Double) -> Unit,
        onFileCompleted: (Int, Int, String, String) -> Unit,
    ): Pair<List<String>, List<String>> {
        val saved = ArrayList<String>()
        val failed = ArrayList<String>()
        // The return inside this inline lambda leaves downloadAllFiles itself, handing back what
        // was saved and failed so far.
        fileList.forEachIndexed { index, name ->
            if (isCancelled.get()) return saved to failed
            val current = index + 1
            // Only the last path segment names the local file: "DCIM/IMG_1.jpg" is saved as
            // "IMG_1.jpg", and a name ending in '/' becomes "media_<index>".
            val target = File(baseDir, name.substringAfterLast('/').ifEmpty { "media_$index" })
            val result = downloadSingleFile(URI(baseUrl).resolve(name), target) { progress, speed ->
                onProgress(current, fileList.size, progress, speed.toDouble())
            }
            if (result) {
                saved.add(target.path)
                onFileCompleted(current, fileList.size, target.path, name)
            } else {
                // Removes a partial or empty file, since FileOutputStream created it before any
                // data came.
                target.delete()
                failed.add(name)
            }
        }
        return saved to failed
    }

    private fun downloadSingleFile(uri: URI, target: File, onProgress: (Int, Int) -> Unit): Boolean {
        val totalSize = Ref.LongRef()
        val lastData = AtomicLong(System.currentTimeMillis())
        val closed = AtomicBoolean(false)
        val success = Ref.BooleanRef()
        val problem = Ref.ObjectRef<Throwable?>()
        val lock = Object()
        // When the URI has no host, the method returns false here, and the caller deletes the
        // empty file.
        FileOutputStream(target).use { out ->
            val transfer = HttpTransManager(context).tsGetFile(
                uri.host ?: return false,
                if (uri.port > 0) uri.port else 80,
                requestPath(uri),
                DownloadSingleFileSpeedSetter(this),
                DownloadSingleFileWriter(totalSize, lastData, closed, success, lock, problem, out, onProgress, this),
                useP2pBinding = isP2pConnection,
            )
            track(transfer)
            // A second thread gets the same shared holders and lock as the writer callback.
            val watchdog = Thread(
                DownloadSingleFileWatchdog(success, problem, this, WATCHDOG_INTERVAL_MS, lastData, lock, target.name),
                "MediaDownloadWatchdog",
            ).also { it.start() }
            try {
                synchronized(lock) {
                    // No deadline of its own: only success, a problem being set, a cancel, or an
                    // interrupt ends this loop.
                    while (!success.element && problem.element == null && !isCancelled.get()) lock.wait(WATCHDOG_INTERVAL_MS)
                }
            } finally {
                // Set under the monitor of the same closed object the writer callback is given,
                // and before use{} closes the stream.
                synchronized(closed) { closed.set(true) }
                watchdog.interrupt()
                untrack(transfer)
                runCatching { transfer.close() }
            }
        }
        problem.element?.let { Timber.tag(TAG).w(it, "download failed: %s", uri) }
        // A cancel makes the file count as failed even when its bytes all arrived.
        return success.element && !isCancelled.get()
    }

    private fun track(transfer: Closeable) {
        synchronized(transfers) { transfers.add(transfer) }
        // Checked after adding, so a cancel that ran just before this call still closes the
        // transfer.
        if (isCancelled.get()) runCatching { transfer.close() }
    }

    private fun untrack(transfer: Closeable) {
        synchronized(transfers) { transfers.remove(transfer) }
    }

    private fun requestPath(uri: URI): String {
        val path = if (uri.rawPath.isNullOrEmpty()) "/" else uri.rawPath
        return if (uri.rawQuery.isNullOrEmpty()) path else "$path?${uri.rawQuery}"
    }

    /** A JSON array, a JSON object with a "files" array, or one name a line (# starts a comment). */
    private fun parseFileList(content: String): List<String> {
        val trimmed = content.trim()
        // A JSON object without a "files" array yields an empty list; malformed JSON throws from
        // the JSON parser.
        return when {
            trimmed.isEmpty() -> emptyList()
            trimmed.startsWith("[") -> JSONArray(trimmed).let { arr -> List(arr.length()) { arr.getString(it) } }
            trimmed.startsWith("{") -> JSONObject(trimmed).optJSONArray("files")
                ?.let { arr -> List(arr.length()) { arr.getString(it) } } ?: emptyList()
            else -> trimmed.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        }
    }

    private companion object {
        const val TAG = "MediaDownloadManager"
        const val CONFIG_TIMEOUT_MS = 30_000L
        const val WATCHDOG_INTERVAL_MS = 1_000L
    }
}
