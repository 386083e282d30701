/*
 * Exception for operation failures with an errorCode from 0 to 3, defaulting to ERROR_UNKNOWN (0),
 * plus an optional cause.
 */
package com.pritezo.wearkit.apis.exception

class WKOperationException(
    val errorCode: Int = ERROR_UNKNOWN,
    cause: Throwable? = null,
) : WKException(cause) {
    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_OTA = 1
        const val ERROR_SYNC_DATA = 2
        const val ERROR_UN_AUTH: Int = 3
    }
}
