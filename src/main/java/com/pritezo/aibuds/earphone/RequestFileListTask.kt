/*
 * Runnable that downloads and parses media.config under baseUrl through the manager and hands the
 * file names to onSuccess, or an error message to onError.
 */
package com.pritezo.aibuds.earphone

import timber.log.Timber

/**
 * 请求媒体文件列表：下载并解析 media.config，结果通过 onSuccess / onError 回调。
 */
internal class RequestFileListTask(
    private val baseUrl: String,
    private val manager: MediaDownloadManager,
    private val onSuccess: (List<String>) -> Unit,
    private val onError: (String) -> Unit
) : Runnable {
    override fun run() {
        try {
            Timber.tag("MediaDownloadManager").i("=== 开始请求媒体文件列表 - baseUrl: $baseUrl ===")
            // baseUrl is used as a prefix verbatim, so it must already end with the path
            // separator.
            val configUrl = "${baseUrl}media.config"
            val fileList = manager.downloadAndParseMediaConfig(configUrl)
            Timber.tag("MediaDownloadManager").i("=== 解析到 ${fileList.size} 个文件 ===")
            // onSuccess runs inside the try, so an exception it throws is also reported through
            // onError.
            onSuccess(fileList)
        } catch (e: Exception) {
            Timber.tag("MediaDownloadManager").e(e, "=== 请求媒体文件列表异常 ===")
            onError("请求文件列表异常: ${e.message}")
        }
    }
}
