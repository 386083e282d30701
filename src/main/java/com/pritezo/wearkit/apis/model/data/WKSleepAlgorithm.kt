package com.pritezo.wearkit.apis.model.data

/** How a day's sleep is worked out from a device's sleep items (see WKSleepHelper). */
enum class WKSleepAlgorithm {
    FITCLOUD_DEFAULT,
    FITCLOUD_NAP,
    FLYWEAR_DEFAULT,
    FLYWEAR_ORAIMO,
    SHENJU_DEFAULT,
    PROTOTB_DEFAULT,
}
