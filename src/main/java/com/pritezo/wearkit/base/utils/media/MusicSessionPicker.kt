package com.pritezo.wearkit.base.utils.media

import android.media.session.PlaybackState
import kotlin.jvm.JvmStatic

/**
 * Picks a session index from (package name, playback state) pairs:
 *  - sessions of excluded packages are skipped
 *  - the first session in [PlaybackState.STATE_PLAYING] is returned
 *  - else the first remaining session, or -1 if there is none
 */
object MusicSessionPicker {

    const val STATE_PLAYING = PlaybackState.STATE_PLAYING

    private val excludedPackages = setOf(
        "com.android.server.telecom"
    )

    @JvmStatic
    fun pick(sessions: List<Pair<String, Int?>>): Int {
        var found = -1
        // A null playback state never equals STATE_PLAYING, so it can only be chosen as the
        // fallback.
        sessions.forEachIndexed { index, (packageName, state) ->
            if (!excludedPackages.contains(packageName)) {
                if (state == STATE_PLAYING) {
                    // A playing session wins even when it comes after a non-playing one.
                    return index
                }
                if (found == -1) {
                    found = index
                }
            }
        }
        return found
    }
}
