package com.pritezo.wearkit.apis.model

/** Data passed through the device to or from a third-party AI SDK. */
class WKThirdPartyData(val type: Type, val data: ByteArray) {
    enum class Type {
        STAR_BURST,
    }
}
