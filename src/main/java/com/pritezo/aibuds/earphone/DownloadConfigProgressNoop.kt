package com.pritezo.aibuds.earphone

/** media.config 请求阶段不需要进度，空的进度回调。 */
internal val DownloadConfigProgressNoop: (Int) -> Unit = { }
