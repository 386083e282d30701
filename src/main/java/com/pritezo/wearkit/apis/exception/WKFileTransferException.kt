/*
 * Exception for file transfers that carries a numeric errorCode and prefixes it to the message.
 * For example, code 9 with message "lost" gives "errorCode:9 lost", and a null message gives
 * "errorCode:9 null".
 */
package com.pritezo.wearkit.apis.exception

class WKFileTransferException(
    val errorCode: Int,
    message: String? = null,
    cause: Throwable? = null,
) : WKException("errorCode:$errorCode $message", cause) {

    /**
     * Codes run from 0 to 14 with no gaps, and mapFileDownloadException only produces 3, 6 and 7.
     */
    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_BT_STATE = 1
        const val ERROR_DEVICE_STORAGE = 2
        const val ERROR_FILE_EXCEPTION = 3
        const val ERROR_FILE_FORMAT = 4

        const val ERROR_LOW_BATTERY = 5
        const val ERROR_DOWNLOAD = 6
        const val ERROR_PHONE_STORAGE = 7

        const val ERROR_ABORT = 8
        const val ERROR_DISCONNECT = 9
        const val ERROR_BUSY = 10
        const val ERROR_DEVICE_FILE_NOT_FOUND = 11
        const val ERROR_TIMEOUT = 12
        const val ERROR_WIFI_ENABLED = 13

        const val ERROR_NOT_NECESSARY: Int = 14
    }
}
