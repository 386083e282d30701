/*
 * Maps Android audio device type codes to a fixed set of output routes, each carrying a wire
 * string and a coarser beat-stream output name. Lookup runs one way only, from a nullable device
 * type through `of`.
 */
package glass.relay.bridge.voice

import android.media.AudioDeviceInfo

enum class PlaybackRoute(val wire: String) {
    BluetoothA2dp("bluetoothA2DP"),
    BluetoothHfp("bluetoothHFP"),
    BluetoothLe("bluetoothLE"),
    BuiltInSpeaker("builtInSpeaker"),
    BuiltInReceiver("builtInReceiver"),
    Headphones("headphones"),
    Other("other"),
    None("none");

    /** The beat-stream `output` name for this route. */
    val outputName: String
        get() = when (this) {
            BluetoothA2dp -> "bt_a2dp"
            BluetoothHfp -> "bt_hfp"
            BuiltInSpeaker -> "speaker"
            BuiltInReceiver -> "receiver"
            Headphones -> "wired"
            None -> "none"
            // BluetoothLe and Other share one output name, so only `wire` tells them apart.
            BluetoothLe, Other -> "other"
        }

    companion object {
        fun of(type: Int?): PlaybackRoute = when (type) {
            // A null type (no device) maps to None, and any type code not listed below falls
            // through to Other.
            null -> None
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> BluetoothA2dp
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> BluetoothHfp
            AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> BluetoothLe
            // Both speaker device types become one route.
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> BuiltInSpeaker
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> BuiltInReceiver
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            -> Headphones
            else -> Other
        }
    }
}
