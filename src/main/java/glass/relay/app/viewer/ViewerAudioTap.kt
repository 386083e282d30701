/*
 * Wraps a tap on one transcript line as a no-argument callback. The callback hands the line, the
 * stage, the context, the voice flag, the audio manager, and the player, time, playing and
 * duration states to viewerAudioTappedLine.
 */
package glass.relay.app.viewer

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import glass.relay.bridge.viewer.OutputTranscriptLine

/**
 * Handles a tap on one transcript line of the audio viewer.
 */
internal class ViewerAudioTap(
    private val line: OutputTranscriptLine,
    private val stage: ViewerStage,
    private val playerState: MutableState<MediaPlayer?>,
    private val timeState: MutableFloatState,
    private val playingState: MutableState<Boolean>,
    private val context: Context,
    private val voiceOpen: Boolean,
    private val focus: AudioManager,
    private val durationState: MutableFloatState,
) : () -> Unit {
    /**
     * The state holders are passed as objects rather than their values, so each call works on
     * whatever they hold at tap time.
     */
    override fun invoke() = viewerAudioTappedLine(
        stage, playerState, timeState, playingState, context,
        voiceOpen, focus, durationState, line,
    )
}
