package glass.relay.app.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import glass.relay.app.viewer.ViewerSound
import glass.relay.bridge.day.VideoClock

// Playback state of the viewer's video: position, duration and
// whether it plays, exposed to Compose, plus tap, scrub and seek handling.

internal class VideoPlayback(private val context: Context) {
    // The model, and Compose's eyes on it.
    var clock: VideoClock by mutableStateOf(VideoClock(0.0, 0.0, false))
        private set

    // The player handed over by the screen; null while detached.
    private var player: MediaPlayer? = null

    /**
     * Id of the item whose player is attached, so that a late detach from an earlier item leaves a
     * newer player alone.
     */
    var itemID by mutableStateOf<String?>(null)
        private set

    // The focus asked for while a video plays, kept so detach can give it back.
    private var focus: AudioFocusRequest? = null

    private var resumeAfterScrub = false
    private var scrubbing = false

    fun start(mp: MediaPlayer) {
        // Audio focus is only requested when ViewerSound allows taking the audio.
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Any exception from focus or start is dropped, so start never throws to its caller.
        try {
            if (ViewerSound.mayTake(context) && audio != null) {
                val request = focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build()
                    ).build().also { focus = it }
                audio.requestAudioFocus(request)
            }
            mp.start()
        } catch (_: Exception) {
        }
    }

    // Hand over the player and the item it belongs to.
    fun attach(mp: MediaPlayer, id: String) {
        player = mp
        itemID = id
        scrubbing = false
        read()
    }

    // Give it back, but only if it is still this item's player.
    fun detach(id: String) {
        // A detach for an item other than the attached one returns without clearing anything.
        if (itemID != id) return
        player = null
        itemID = null
        scrubbing = false
        focus?.let { (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.abandonAudioFocusRequest(it) }
        focus = null
    }

    fun tap() {
        val mp = player ?: return
        try {
            when (clock.tap) {
                VideoClock.Tap.Play -> start(mp)
                VideoClock.Tap.Replay -> {
                    mp.seekTo(0)
                    start(mp)
                }
                VideoClock.Tap.Pause -> if (mp.isPlaying) mp.pause()
            }
        } catch (_: Exception) {
        }
        // Re-read after the action so the clock shows the player's real state, even if the action
        // threw.
        read()
    }

    // The live drag on the bar: pauses playback for the drag and
    // remembers whether to resume once it ends.
    fun scrub(fraction: Double) {
        val mp = player ?: return
        try {
            // Only the first call of a drag records whether it was playing, so later moves keep
            // that first answer.
            if (!scrubbing) {
                scrubbing = true
                resumeAfterScrub = mp.isPlaying
                if (resumeAfterScrub) mp.pause()
            }
            val target = clock.at(fraction)
            show(target)
            // Seconds to milliseconds, e.g. 12.5 s becomes 12500 ms.
            mp.seekTo((target.elapsed * 1000).toLong(), MediaPlayer.SEEK_CLOSEST)
        } catch (_: Exception) {
        }
    }

    fun endScrub(fraction: Double) {
        val mp = player ?: return
        // An end with no drag started does nothing.
        if (!scrubbing) return
        val target = clock.at(fraction)
        show(target)
        try {
            mp.seekTo((target.elapsed * 1000).toLong(), MediaPlayer.SEEK_CLOSEST)
            if (resumeAfterScrub) start(mp)
        } catch (_: Exception) {
        }
        // Cleared before read, which would otherwise return at once.
        scrubbing = false
        read()
    }

    // Polls the player into the clock; skipped while scrubbing so
    // the bar is not pulled from under the finger.
    fun read() {
        if (scrubbing) return
        val mp = player ?: return
        val next = try {
            VideoClock(
                mp.currentPosition / 1000.0,
                mp.duration / 1000.0,
                mp.isPlaying
            )
        } catch (_: Exception) {
            return
        }
        // Only ever a new one, so Compose is not asked to redraw for nothing.
        if (next != clock) clock = next
    }

    fun move(seconds: Double) {
        val mp = player ?: return
        // Ignored while a drag is in progress.
        if (scrubbing) return
        val next = clock.moved(seconds)
        try {
            mp.seekTo((next.elapsed * 1000).toLong(), MediaPlayer.SEEK_CLOSEST)
        } catch (_: Exception) {
        }
        // Set to the requested position even if the seek threw; the next read corrects it.
        clock = next
    }

    // During a scrub the clock shows the playing state to resume with.
    private fun show(target: VideoClock) {
        val next = VideoClock(target.elapsed, target.duration, resumeAfterScrub)
        if (next != clock) clock = next
    }
}
