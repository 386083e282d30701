package com.pritezo.wearkit.apis.exception

/** The device or this SDK does not offer what was asked. */
class WKUnsupportedException @JvmOverloads constructor(message: String? = "Unsupported") : WKException(message)
