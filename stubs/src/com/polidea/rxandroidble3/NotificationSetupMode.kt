// Stand-in for com.polidea.rxandroidble3.NotificationSetupMode (RxAndroidBle, not served here).
package com.polidea.rxandroidble3

enum class NotificationSetupMode {
    /** Enables notifications and writes the client characteristic configuration descriptor. */
    DEFAULT,

    /** Enables notifications without writing the descriptor. */
    COMPAT,
}
