package glass.relay.app.voice

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import glass.relay.bridge.voice.AndroidAudioDevices
import glass.relay.bridge.voice.AudioInputPort

/**
 * The phone's audio devices as the routing rules see them: each one an [AudioInputPort] carrying
 * the device id as text, its product name, its kind and its Bluetooth address.
 */
object HeadsetDevices {

    /**
     * The devices a call can be put on: from Android 12 the communication devices; before that,
     * the inputs, where a Bluetooth headset shows as its SCO microphone.
     */
    fun callDevices(audio: AudioManager): List<AudioDeviceInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.availableCommunicationDevices
        } else {
            audio.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        }

    /** The call devices as ports. */
    fun ports(audio: AudioManager): List<AudioInputPort> = callDevices(audio).map(::port)

    fun port(device: AudioDeviceInfo): AudioInputPort =
        AudioInputPort(
            id = device.id.toString(),
            name = device.productName?.toString().orEmpty(),
            kind = AndroidAudioDevices.kindOf(device.type),
            // An empty address means the device has none (built-in devices); before Android 9 none is told.
            address = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) device.address?.takeIf { it.isNotBlank() } else null,
        )
}
