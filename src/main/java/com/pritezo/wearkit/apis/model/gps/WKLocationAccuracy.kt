package com.pritezo.wearkit.apis.model.gps

/**
 * Accuracy hint for location updates.
 */
enum class WKLocationAccuracy {
    LOW,
    /**
     * Default accuracy used by WKLocationObserveOptions when none is given.
     */
    BALANCED,
    HIGH,
}
