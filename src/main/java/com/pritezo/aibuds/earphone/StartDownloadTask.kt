/*
 * Runnable that drives a full media download: it parses media.config, creates the save directory,
 * then delegates to manager.downloadAllFiles and reports the final outcome through onComplete or
 * onError. Any exception, including one thrown by a callback, is caught and reported as an error.
 */
package com.pritezo.aibuds.earphone

import java.io.File
import timber.log.Timber

/** 媒体下载流程：解析 media.config、创建保存目录并下载全部文件。 */
internal class StartDownloadTask(
    private val baseUrl: String,
    private val savePath: String,
    private val manager: MediaDownloadManager,
    private val onProgress: (Int, Int, Int, Double) -> Unit,
    private val onFileCompleted: (Int, Int, String, String) -> Unit,
    private val onComplete: (List<String>, List<String>, Int) -> Unit,
    private val onError: (String) -> Unit,
) : Runnable {
    override fun run() {
        try {
            Timber.tag("MediaDownloadManager").i("=== 开始媒体下载流程 - baseUrl: $baseUrl")
            val configUrl = "${baseUrl}media.config"
            val fileList = manager.downloadAndParseMediaConfig(configUrl)
            if (fileList.isEmpty()) {
                Timber.tag("MediaDownloadManager").w("=== media.config 中没有找到符合条件的文件 ===")
                // An empty list counts as completion, not as an error, with a total of 0.
                onComplete(emptyList(), emptyList(), 0)
                return
            }
            Timber.tag("MediaDownloadManager").i("=== 解析到 ${fileList.size} 个文件需要下载 ===")

            val baseDir: File = manager.createBaseDirectory(savePath) ?: run {
                onError("创建保存目录失败")
                return
            }

            onProgress(0, fileList.size, 0, 0.0)

            val (successFiles, failedFiles) = manager.downloadAllFiles(
                baseUrl, fileList, baseDir, onProgress, onFileCompleted
            )

            // Cancellation is checked before the results, so a cancelled run reports an error even
            // if some files succeeded.
            if (manager.isCancelled.get()) {
                Timber.tag("MediaDownloadManager").i("=== 下载已取消 ===")
                onError("下载已取消")
                return
            }

            // Only zero successes is an error; a partial success reaches onComplete with the
            // failed names and the full list size.
            if (successFiles.isEmpty()) {
                Timber.tag("MediaDownloadManager").w("=== 没有文件下载成功 ===")
                onError("下载失败")
                return
            }

            Timber.tag("MediaDownloadManager").i("=== 下载完成，共 ${successFiles.size} 个文件 ===")
            onComplete(successFiles, failedFiles, fileList.size)
        } catch (e: Exception) {
            Timber.tag("MediaDownloadManager").e(e, "=== 媒体下载流程异常 ===")
            onError("下载异常: ${e.message}")
        }
    }
}
