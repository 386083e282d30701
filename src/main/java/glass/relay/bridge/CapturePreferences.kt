package glass.relay.bridge

import android.content.Context

/**
 * What Record my day keeps across restarts: the wearer's consent, whether they switched
 * recording on, and whether the wake word listens through the capture service.
 */
class CapturePreferences(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    init {
        // The bus learns the stored switch the first time anyone reads these preferences.
        CaptureBus.seedCapturing(captureEnabled)
    }

    /** Whether the wearer agreed to recording. Nothing records without it. */
    var consentGranted: Boolean
        get() = prefs.getBoolean(KEY_CONSENT, false)
        set(value) = prefs.edit().putBoolean(KEY_CONSENT, value).apply()

    /** Whether Record my day is switched on. */
    var captureEnabled: Boolean
        get() = prefs.getBoolean(KEY_CAPTURE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_CAPTURE, value).apply()
            CaptureBus.setCapturing(value)
        }

    /** Whether the wake word was asked to listen; a restarted service listens again. */
    var wakeWanted: Boolean
        get() = prefs.getBoolean(KEY_WAKE, false)
        set(value) = prefs.edit().putBoolean(KEY_WAKE, value).apply()

    /** The box the capture was last tied to; empty when none is stored. */
    val boxId: String
        get() = prefs.getString(KEY_BOX_ID, null).orEmpty()

    /** That box's address; empty when none is stored. */
    val boxAddress: String
        get() = prefs.getString(KEY_BOX_ADDRESS, null).orEmpty()

    private companion object {
        const val FILE = "relay.capture"
        const val KEY_CONSENT = "consent.granted"
        const val KEY_CAPTURE = "capture.enabled"
        const val KEY_WAKE = "wake.wanted"
        const val KEY_BOX_ID = "box.id"
        const val KEY_BOX_ADDRESS = "box.address"
    }
}
