package glass.relay.bridge.wake

import android.os.Build

/**
 * The permissions the wake features need, as data.
 */
object WakePermissions {

    const val RECORD_AUDIO = "android.permission.RECORD_AUDIO"
    const val BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT"
    const val BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN"
    const val ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
    const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    /**
     * The permissions that let the phone find and talk to the glasses. Below
     * Android 12, Bluetooth scanning needs location instead.
     */
    fun glassesLink(sdk: Int): List<String> =
        if (sdk >= Build.VERSION_CODES.S) {
            // From Android 12, scanning and connecting are separate runtime permissions and
            // location is not requested.
            listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        } else {
            // Below Android 12, fine location alone covers the Bluetooth scan.
            listOf(ACCESS_FINE_LOCATION)
        }

    /**
     * What to ask for when recording has to start: audio, plus the glasses
     * link when glasses are paired.
     */
    fun recording(sdk: Int, glassesPaired: Boolean): List<String> =
        buildList {
            add(RECORD_AUDIO)
            // The glasses link is asked for only when glasses are paired, so recording without
            // glasses asks for audio alone.
            if (glassesPaired) addAll(glassesLink(sdk))
        }

    /**
     * Everything "on and listening" needs, asked once: audio, notifications
     * from Android 13, and the glasses link.
     */
    fun listening(sdk: Int): List<String> =
        buildList {
            add(RECORD_AUDIO)
            // Notification permission is requested only on Android 13 and later.
            if (sdk >= Build.VERSION_CODES.TIRAMISU) add(POST_NOTIFICATIONS)
            addAll(glassesLink(sdk))
        }

    /** Whether audio, and from Android 13 notifications, are granted. */
    fun canListen(sdk: Int, granted: (String) -> Boolean): Boolean =
        granted(RECORD_AUDIO) &&
            (sdk < Build.VERSION_CODES.TIRAMISU || granted(POST_NOTIFICATIONS))
}
