package glass.relay.app.viewer

import android.media.AudioManager
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.bridge.voice.MicDemand
import glass.relay.bridge.voice.MicHolder
import glass.relay.bridge.voice.MicOwner
import glass.relay.bridge.voice.MicSession

/** Holds the app's single MicOwner, whose session makes the wake word step aside for dictation. */
object PhoneMic {
    @Volatile
    private var made: MicOwner? = null

    fun owner(app: RelayApplication): MicOwner =
        made ?: synchronized(this) { made ?: MicOwner(Session(app)).also { made = it } }

    /**
     * Re-derives the mic demand from the open voice screen, the wake word's listening state and the
     * talk-on-this-phone preference; failures are ignored.
     */
    fun refresh(app: RelayApplication, voiceOpen: Boolean) {
        val listening = app.wakeWord.status.value.listening
        val talkOnThisPhone = RelayPrefs(app).talkOnThisPhone
        runCatching {
            // While listening, exactly one claim is set, chosen by the preference. When not
            // listening, neither is set.
            owner(app).update { it: MicDemand ->
                it.copy(
                    voiceTurnOpen = voiceOpen,
                    handsFreeMicrophone = listening && !talkOnThisPhone,
                    phoneMicrophone = listening && talkOnThisPhone,
                )
            }
        }
    }

    private class Session(private val app: RelayApplication) : MicSession {
        override fun activate(holder: MicHolder) {
            // Dictation refuses to start during a call and makes the wake word step aside.
            if (holder == MicHolder.Dictation) {
                val mode = app.getSystemService(AudioManager::class.java)?.mode
                // Ringing and call screening count as a call too.
                val callInProgress = mode == AudioManager.MODE_IN_CALL ||
                    mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_CALL_SCREENING
                // Throws IllegalStateException, so dictation fails to activate.
                if (callInProgress) error("a call is in progress")
            }
            // Only dictation makes the wake word step aside. Any other holder leaves it listening.
            app.wakeWord.stepAside(holder == MicHolder.Dictation)
        }

        override fun deactivate() {
            app.wakeWord.stepAside(false)
        }
    }
}
