package com.pritezo.wearkit.base.utils.media

/**
 * What a [MusicController] reports to: the listener that hears the phone's music, and whether the
 * device takes music info and play state at all.
 */
abstract class AbsMediaController {

    interface Listener {
        fun onMusicInfoChange(title: String, artist: String, duration: Long)

        /** [state] is 0 stopped, 1 playing, 2 paused; [position] in ms. */
        fun onMusicStateChange(state: Int, position: Long, speed: Float)
    }

    @Volatile
    var listener: Listener? = null

    abstract fun isSupportMusicInfo(): Boolean

    abstract fun isSupportMusicState(): Boolean
}
