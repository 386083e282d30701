/*
 * Converts download failures into WKFileTransferException and keeps the original throwable as the
 * cause. The Throwable overload sends a FileDownloadException to the specific mapper, and any
 * other throwable becomes ERROR_DOWNLOAD with its own message.
 */
@file:JvmName("WKFileTransferExceptionKt")

package com.pritezo.wearkit.apis.exception

import com.pritezo.wearkit.base.download.FileDownloadException

fun mapFileDownloadException(throwable: FileDownloadException): WKFileTransferException {
    return WKFileTransferException(
        errorCode = when (throwable.errorCode) {
            // Download codes 0 and 1 map to ERROR_PHONE_STORAGE (7) and 2 maps to
            // ERROR_FILE_EXCEPTION (3); any other code, such as 5, falls back to ERROR_DOWNLOAD
            // (6).
            0, 1 -> {
                WKFileTransferException.ERROR_PHONE_STORAGE
            }

            2 -> {
                WKFileTransferException.ERROR_FILE_EXCEPTION
            }

            else -> {
                WKFileTransferException.ERROR_DOWNLOAD
            }
        },
        cause = throwable,
        message = throwable.errorMessage
    )
}

fun mapFileDownloadException(throwable: Throwable): WKFileTransferException {
    return when (throwable) {
        is FileDownloadException -> mapFileDownloadException(throwable)
        else -> WKFileTransferException(
            errorCode = WKFileTransferException.ERROR_DOWNLOAD,
            cause = throwable,
            message = throwable.message
        )
    }
}
