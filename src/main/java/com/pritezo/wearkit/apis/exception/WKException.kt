package com.pritezo.wearkit.apis.exception

/** The base of the SDK's own errors. */
open class WKException : Exception {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
