/*
 * Builds the chunk callback for a single-file download: it writes data chunks to fosRef, refreshes
 * lastDataTimeMs for the watchdog, reports progress, and on completion or failure records the
 * outcome and notifies downloadLock to wake the waiting thread.
 */
package com.pritezo.aibuds.earphone

import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * 单文件下载写入：把每块数据写入文件流、更新 lastDataTime 与进度、完成/失败时 notify downloadLock。
 */
internal fun DownloadSingleFileWriter(
    totalFileSize: Ref.LongRef,
    lastDataTimeMs: AtomicLong,
    isStreamClosed: AtomicBoolean,
    downloadSuccess: Ref.BooleanRef,
    downloadLock: Object,
    downloadError: Ref.ObjectRef<Throwable?>,
    fosRef: FileOutputStream,
    onProgress: (Int, Int) -> Unit,
    manager: MediaDownloadManager
): (ByteArray, Int, Int, Long, Throwable?) -> Unit = { data, chunkIndex, result, totalSize, exception ->
    if (totalFileSize.element == 0L && totalSize > 0) {
        totalFileSize.element = totalSize
        Timber.tag("MediaDownloadManager").i("=== 文件大小: ${totalFileSize.element / 1024 / 1024}MB ===")
    }
    when (result) {
        0 -> if (data.isNotEmpty()) {
            // The timestamp is refreshed before the closed check, so even a skipped chunk counts
            // as activity for the watchdog.
            lastDataTimeMs.set(System.currentTimeMillis())
            // Writes hold the isStreamClosed monitor, and nothing is written once the flag is set.
            synchronized(isStreamClosed) {
                if (!isStreamClosed.get()) {
                    try {
                        fosRef.write(data)
                        onProgress(chunkIndex, manager.currentSpeed.get())
                    } catch (writeEx: Exception) {
                        // A write failure is recorded only while the stream is still open.
                        if (!isStreamClosed.get()) {
                            Timber.tag("MediaDownloadManager").e(writeEx, "=== 写入文件失败 ===")
                            downloadError.element = writeEx
                            synchronized(downloadLock) { downloadLock.notify() }
                        }
                    }
                } else {
                    Timber.tag("MediaDownloadManager").w("=== 文件流已关闭，跳过写入 ===")
                }
            }
        }
        1 -> {
            downloadSuccess.element = true
            synchronized(downloadLock) { downloadLock.notify() }
        }
        2 -> {
            downloadError.element = exception
            synchronized(downloadLock) { downloadLock.notify() }
        }
    }
}
