package glass.relay.bridge.voice

import glass.relay.bridge.capture.Outcome
import glass.relay.bridge.capture.RecognitionPolicy

/**
 * What to do next in a recognition loop, given the recognizer's error code: an outcome that
 * counts as heard becomes another listen, and everything else stops with a fault.
 */
sealed class AfterDictation {
    data object ListenAgain : AfterDictation()
    data class Stop(val fault: VoiceFault) : AfterDictation()

    companion object {
        /**
         * Only a Heard outcome continues the loop. A permissions error stops as MicrophoneOff;
         * every other failure stops as CouldNotListen.
         */
        fun of(error: Int): AfterDictation =
            when (RecognitionPolicy.fromAndroidError(error)) {
                is Outcome.Heard -> ListenAgain
                // 9 is SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                else -> Stop(if (error == 9) VoiceFault.MicrophoneOff else VoiceFault.CouldNotListen)
            }
    }
}
