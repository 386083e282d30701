package glass.relay.app.viewer

import android.content.Context
import android.media.AudioManager
import android.widget.VideoView

import glass.relay.app.RelayApplication
import glass.relay.bridge.viewer.MediaSoundRule

/**
 * Viewer sound policy: whether viewer media may take the audio session,
 * given an open voice call and whether the mic is held.
 */
object ViewerSound {

    /**
     * Whether the mic is held: an active voice session or a listening wake word.
     * Re-read per call; any failure counts as not held.
     */
    fun micHeld(context: Context): Boolean {
        // A context whose application is not RelayApplication counts as mic not held.
        val app = context.applicationContext as? RelayApplication ?: return false
        return runCatching {
            // If reading either state throws, the mic likewise counts as not held.
            app.conversation.voice.value.session.active ||
                app.wakeWord.status.value.listening
        }.getOrDefault(false)
    }

    /** Whether viewer media may take the session, as decided by [MediaSoundRule]. */
    fun mayTake(context: Context, voiceOpen: Boolean = false): Boolean =
        MediaSoundRule.mayTakeSession(voiceOpen, micHeld(context))

    /** Focus request for a new player: granted only when session boundaries allow. */
    fun focus(context: Context, voiceOpen: Boolean = false): Int =
        if (mayTake(context, voiceOpen)) AudioManager.AUDIOFOCUS_GAIN else AudioManager.AUDIOFOCUS_NONE

    /** Start playback with the focus request decided by [focus]. */
    fun start(view: VideoView, voiceOpen: Boolean = false) {
        // With AUDIOFOCUS_NONE the video plays without requesting focus, leaving the voice call or
        // mic its session.
        view.setAudioFocusRequest(focus(view.context, voiceOpen))
        view.start()
    }
}
