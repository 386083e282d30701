package com.pritezo.aibuds.earphone

/** startDownload 使用的空文件完成回调。 */
internal val StartDownloadNoop: (Int, Int, String, String) -> Unit = { _, _, _, _ -> }
