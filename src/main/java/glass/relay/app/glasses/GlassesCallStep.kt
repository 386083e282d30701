package glass.relay.app.glasses

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import glass.relay.app.telemetry.Diag
import glass.relay.app.voice.HeadsetDevices
import glass.relay.bridge.voice.MicPortKind
import glass.relay.bridge.voice.PhoneRoute

/**
 * Moves a call running on the glasses off them while the camera is in
 * use, and hands back a function that puts the call back on them.
 */
object GlassesCallStep {

    /**
     * Put the call aside if one runs on the glasses, and return what
     * puts it back. No call, or a call elsewhere: nothing moves and
     * null comes back.
     */
    fun aside(context: Context, pairedName: String?): (() -> Unit)? {
        val audio = context.getSystemService(AudioManager::class.java) ?: return null
        if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) return null // no call running
        // From Android 12 the call's device is picked through the communication device API; older
        // versions only offer switching Bluetooth SCO off and on.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            aside(audio, pairedName)
        else
            scoAside(audio)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun aside(audio: AudioManager, pairedName: String?): (() -> Unit)? {
        val chosen = audio.communicationDevice ?: return null
        val phone = HeadsetDevices.port(chosen)
        // Only the hands-free port of the paired glasses is moved
        if (phone.kind != MicPortKind.HandsFree || !PhoneRoute.isGlasses(phone.name, pairedName)) return null
        val devices = audio.availableCommunicationDevices
        // The earpiece comes before the loudspeaker; the loudspeaker is used only when no earpiece
        // is listed.
        val speaker = devices
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            ?: devices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            ?: return null       // no other device to take the call
        // If the switch is refused, nothing has moved, and null tells the caller there is nothing
        // to put back.
        if (!audio.setCommunicationDevice(speaker)) return null
        log("the call off ${phone.name} for the camera")
        val keepToken = speaker.id

        return {
            // Only put the call back if it still runs on the device it was moved to.
            if (audio.mode == AudioManager.MODE_IN_COMMUNICATION &&
                audio.communicationDevice?.id == keepToken) {
                // The glasses are looked up again by id, since they may have left while the camera
                // ran; if they are gone, the call stays where it is.
                val glasses = audio.availableCommunicationDevices
                    .firstOrNull { it.id == chosen.id }
                if (glasses != null && audio.setCommunicationDevice(glasses))
                    log("the call back on ${phone.name} after the camera")
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun scoAside(audio: AudioManager): (() -> Unit)? {
        if (!audio.isBluetoothScoOn) return null // off the glasses already
        audio.isBluetoothScoOn = false
        audio.stopBluetoothSco()
        log("the call off the glasses for the camera")

        return {
            // The call must still run and SCO must still be off; otherwise the call is left as it
            // is.
            if (audio.mode == AudioManager.MODE_IN_COMMUNICATION
                && !audio.isBluetoothScoOn) {
                audio.startBluetoothSco()
                audio.isBluetoothScoOn = true
                log("the call back on the glasses after the camera")
            }
        }
    }

    private const val TAG = "RelayCall"
    private fun log(message: String) = Diag.i(TAG, message)
}
