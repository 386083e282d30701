@file:JvmName("RelayCaptureServiceKt")

package glass.relay.bridge

import android.app.Service

/**
 * Leave the foreground state and remove its notification. The flag 1 is `STOP_FOREGROUND_REMOVE`.
 */
internal fun ServiceCompat_stopForegroundRemove(service: Service) {
    // Uses the int-flag overload rather than the boolean one.
    service.stopForeground(/* flags= */ 1)
}
