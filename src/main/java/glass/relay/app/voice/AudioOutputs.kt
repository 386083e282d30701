package glass.relay.app.voice

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRouter2
import android.os.Build
import android.provider.Settings

import glass.relay.app.telemetry.Diag
import glass.relay.bridge.voice.AndroidAudioDevices
import glass.relay.bridge.voice.PhoneRoute

/**
 * Reports where the phone's sound is going, lists the devices a call can use, and lets the
 * listener change the route or open the system's own output picker.
 */
object AudioOutputs {
  /**
   * A missing product name becomes an empty string, and surrounding spaces are trimmed.
   */
  fun output(info: AudioDeviceInfo): PhoneRoute.Output =
      PhoneRoute.Output(
          AndroidAudioDevices.outputKindOf(info.type),
          info.productName?.toString()?.trim().orEmpty(),
      )

  fun current(context: Context, inCall: Boolean): PhoneRoute.Output? {
    val audio = context.getSystemService(AudioManager::class.java) ?: return null
    // In a call the communication device is the route; otherwise, wherever media would play.
    if (inCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audio.communicationDevice?.let { return output(it) }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      audio.getAudioDevicesForAttributes(
              AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
          )
          .firstOrNull()
          ?.let { return output(it) }
    }
    // Otherwise guess: Bluetooth first, then wired, then the built-in loudspeaker.
    val device =
        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList().let { all ->
          all.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER
          }
              ?: all.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET
              }
                  ?: all.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        }
    return device?.let(::output)
  }

  // The devices a call can be sent to, one per distinct output.
  fun callDevices(context: Context): List<AudioDeviceInfo> {
    // The communication-device calls need API 31, so before it there is nothing to list.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return emptyList()
    val audio = context.getSystemService(AudioManager::class.java) ?: return emptyList()
    return audio.availableCommunicationDevices
        // The safe-level speaker route is left out.
        .filter { it.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE }
        .distinctBy { output(it) }
  }

  // Returns whether the system accepted the device.
  fun choose(context: Context, device: AudioDeviceInfo): Boolean {
    // Before API 31 no device can be chosen, so this reports false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
    val audio = context.getSystemService(AudioManager::class.java) ?: return false
    return audio.setCommunicationDevice(device)
  }

  @Suppress("DEPRECATION")
  fun toggleSpeaker(context: Context) {
    val audio = context.getSystemService(AudioManager::class.java) ?: return
    // Flips whatever the current speakerphone state is.
    audio.isSpeakerphoneOn = !audio.isSpeakerphoneOn
  }

  fun showOutputSwitcher(context: Context) {
    var opened = false
    // The system output switcher needs API 34 and reports whether it opened. Otherwise, or if it
    // throws, Bluetooth settings are shown instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      try {
        opened = MediaRouter2.getInstance(context).showSystemOutputSwitcher()
      } catch (e: Exception) {}
    }
    if (opened) return
    try {
      // NEW_TASK lets this start from a context that is not an activity.
      context.startActivity(
          Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    } catch (e: Exception) {
      Diag.w("RelayVoice", "no screen to pick where the sound goes")
    }
  }
}
