package com.pritezo.wearkit.apis.exception

/** A server answered [code] (or gave a body that cannot be used). */
class WKHttpException(val code: Int, message: String?) : WKException("HTTP $code: $message")
