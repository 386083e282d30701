/*
 * Exception for location failures whose errorCode defaults to ERROR_UNKNOWN (255); only the cause
 * is passed to WKException.
 */
package com.pritezo.wearkit.apis.exception

class WKLocationException(
    val errorCode: Int = ERROR_UNKNOWN,
    cause: Throwable? = null,
) : WKException(cause) {
    companion object {
        const val ERROR_UNSUPPORTED = 1

        const val ERROR_NO_PERMISSION = 2
        const val ERROR_SERVICE_DISABLED = 3
        const val ERROR_UNKNOWN = 255
    }
}
