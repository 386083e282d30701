package com.pritezo.wearkit.base.download

/**
 * A download that failed: 0 no download directory, 1 no space, 2 the directory cannot be made,
 * [ERROR_DOWNLOAD] anything else.
 */
class FileDownloadException @JvmOverloads constructor(
    val errorCode: Int = ERROR_DOWNLOAD,
    msg: String? = null,
    cause: Throwable? = null,
) : Exception(msg ?: cause?.message ?: "download error $errorCode", cause) {
    val errorMessage: String? = msg ?: cause?.message

    companion object {
        const val ERROR_NO_DIR = 0
        const val ERROR_NO_SPACE = 1
        const val ERROR_MAKE_DIR = 2
        const val ERROR_DOWNLOAD = 3
    }
}
