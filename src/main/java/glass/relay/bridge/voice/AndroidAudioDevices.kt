package glass.relay.bridge.voice

/**
 * AudioDeviceInfo TYPEs, as constants: the integer values behind android.media.AudioDeviceInfo.TYPE_*.
 */
object AndroidAudioDevices {
    const val BUILTIN_EARPIECE = 1
    const val BUILTIN_SPEAKER = 2
    const val WIRED_HEADSET = 3
    const val WIRED_HEADPHONES = 4
    const val BLUETOOTH_SCO = 7
    const val BLUETOOTH_A2DP = 8
    const val BUILTIN_MIC = 15
    const val BUILTIN_SPEAKER_SAFE = 24
    const val BLE_HEADSET = 26 // AudioDeviceInfo.TYPE_BLE_HEADSET
    const val BLE_SPEAKER = 27 // AudioDeviceInfo.TYPE_BLE_SPEAKER
    const val USB_HEADSET = 22
    const val HEARING_AID = 23

    /** AudioDeviceInfo.TYPE_BUS. */
    const val BUS = 21

    /** The capture-side classification of a device type: built-in devices, hands-free Bluetooth,
     *  wired/USB headsets, the car bus, and everything else as Other. */
    fun kindOf(type: Int): MicPortKind =
        when (type) {
            // Output-side built-in types also map to BuiltIn, so a device reported by its speaker
            // or earpiece type still classifies.
            BUILTIN_MIC, BUILTIN_EARPIECE, BUILTIN_SPEAKER, BUILTIN_SPEAKER_SAFE -> MicPortKind.BuiltIn
            // Only Bluetooth types that carry a mic count as hands-free. A2DP and BLE_SPEAKER are
            // playback-only, so they fall through to Other.
            BLUETOOTH_SCO, BLE_HEADSET -> MicPortKind.HandsFree
            WIRED_HEADSET, WIRED_HEADPHONES, USB_HEADSET -> MicPortKind.Wired
            BUS -> MicPortKind.Car
            else -> MicPortKind.Other
        }

    /** Routed output device type to its output class; unknown types are Other. */
    fun outputKindOf(type: Int): PhoneRoute.Output.Kind =
        when (type) {
            BUILTIN_EARPIECE -> PhoneRoute.Output.Kind.BuiltInReceiver
            BUILTIN_SPEAKER, BUILTIN_SPEAKER_SAFE -> PhoneRoute.Output.Kind.BuiltInSpeaker
            WIRED_HEADSET, WIRED_HEADPHONES, USB_HEADSET -> PhoneRoute.Output.Kind.Wired
            // Output ignores the Bluetooth profile: SCO, LE, A2DP and hearing aids all report as
            // Bluetooth.
            BLUETOOTH_SCO, BLE_HEADSET, BLE_SPEAKER, BLUETOOTH_A2DP, HEARING_AID -> PhoneRoute.Output.Kind.Bluetooth
            BUS -> PhoneRoute.Output.Kind.CarAudio
            else -> PhoneRoute.Output.Kind.Other
        }
}
