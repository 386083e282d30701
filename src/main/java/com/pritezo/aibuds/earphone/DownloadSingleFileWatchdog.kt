/*
 * Runs as a polling loop beside a single-file download, sharing downloadSuccess, downloadError and
 * lastDataTimeMs with the chunk writer. Each cycle sleeps checkIntervalMs, then fails the download
 * if its total time passes the hard limit or no data arrived for too long, recording an exception
 * and notifying lock so the waiting thread wakes.
 */
package com.pritezo.aibuds.earphone

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * 7,200,000 ms is 120 minutes; the message divides by 1000 and 60 to print that figure.
 */
private const val SINGLE_FILE_TOTAL_TIMEOUT_MS = 7_200_000L
private const val SINGLE_FILE_TIMEOUT_MS = 120_000L

/**
 * 单文件下载超时监控：按检查间隔轮询，总时间超限或长时间无新数据时记录错误并 notify lock。
 */
internal fun DownloadSingleFileWatchdog(
    downloadSuccess: Ref.BooleanRef,
    downloadError: Ref.ObjectRef<Throwable?>,
    manager: MediaDownloadManager,
    checkIntervalMs: Long,
    lastDataTimeMs: AtomicLong,
    lock: Object,
    fileNameForLog: String
): () -> Unit = {
    val watchdogStartMs = System.currentTimeMillis()
    try {
        loop@ while (!downloadSuccess.element && downloadError.element == null && !manager.isCancelled.get()) {
            try {
                Thread.sleep(checkIntervalMs)
            } catch (_: InterruptedException) {
                Timber.tag("MediaDownloadManager")
                    .i("超时监控线程被中断，正常退出")
                break@loop
            }

            // Re-checks after sleeping so an outcome reached during the sleep ends the loop
            // without a timeout.
            if (downloadSuccess.element || downloadError.element != null || manager.isCancelled.get()) {
                break@loop
            }

            val currentTimeMs = System.currentTimeMillis()
            val lastData = lastDataTimeMs.get()
            val totalElapsedMs = currentTimeMs - watchdogStartMs

            // 总时间硬上限
            if (totalElapsedMs > SINGLE_FILE_TOTAL_TIMEOUT_MS) {
                synchronized(lock) {
                    // Checked again while holding lock so an error or success already recorded is
                    // not replaced; notify must run inside synchronized or it throws
                    // IllegalMonitorStateException.
                    if (!downloadSuccess.element && downloadError.element == null) {
                        downloadError.element = Exception("=== 下载超时（总时间超过 ${SINGLE_FILE_TOTAL_TIMEOUT_MS / 1000 / 60} 分钟），文件: $fileNameForLog ===")
                        Timber.tag("MediaDownloadManager")
                            .w("=== 下载超时（总时间）: $fileNameForLog, 已用时: ${totalElapsedMs / 1000 / 60} 分钟 ===")
                        lock.notify()
                    }
                }
                break@loop
            }

            // 心跳检测（长时间无新数据）
            if (lastData > 0 && currentTimeMs - lastData > SINGLE_FILE_TIMEOUT_MS) {
                synchronized(lock) {
                    if (!downloadSuccess.element && downloadError.element == null) {
                        downloadError.element = Exception("=== 下载超时（${SINGLE_FILE_TIMEOUT_MS / 1000 / 60} 分钟无新数据），文件: $fileNameForLog ===")
                        Timber.tag("MediaDownloadManager")
                            .w("=== 下载超时（无新数据）: $fileNameForLog, 最后数据时间: ${(currentTimeMs - lastData) / 1000} 秒前 ===")
                        lock.notify()
                    }
                }
                break@loop
            }
        }
    } catch (e: Exception) {
        Timber.tag("MediaDownloadManager").w(e, "超时监控线程异常")
    }
}
