/*
 * Follows the device's active media sessions and reports one chosen session's track info and
 * playback state to the delegate's listener. Once a notification listener component is supplied,
 * session changes go through MusicSessionPicker to select a session. The selected session gets a
 * private MediaController whose callbacks feed dispatchMetadata and dispatchPlaybackState. Those
 * methods share activeController, lastPlaybackInfo and the pending debounce timer. Calling
 * setNotificationListenerService with a service starts tracking, and release or a null service
 * stops it.
 */
package com.pritezo.wearkit.base.utils.media

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.service.notification.NotificationListenerService
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Tracks the active media session and reports its music info and playback state to the delegate's listener.
 */
class MusicController(
    private val context: Context,
    private val delegate: AbsMediaController
) {
    @Suppress("JoinDeclarationAndAssignment")
    private val sessionManager: MediaSessionManager

    init {
        sessionManager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    }

    /**
     * Built from the chosen session's token in updateController, and null whenever no session is
     * selected.
     */
    private var activeController: MediaController? = null
    /**
     * The last info sent to the listener, so that repeated metadata callbacks can be dropped;
     * resetController clears it so that a new controller always reports.
     */
    private var lastPlaybackInfo: InnerPlaybackInfo? = null
    /**
     * The pending delayed state report; each new dispatch cancels it before scheduling another.
     */
    private var playbackStateDisposable: Disposable? = null

    /**
     * Forwards to the companion function with this instance, because that function reaches
     * controller state only through its argument.
     */
    private val sessionsChangedListener =
        MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
            onActiveSessionsChanged(
                this,
                controllers
            )
        }

    private val mediaControllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            Timber.tag(TAG).i("onMetadataChanged:$metadata")
            // Passing true drops callbacks whose title, artist and duration equal the last report.
            dispatchMetadata(metadata, true)
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            Timber.tag(TAG).i("onPlaybackStateChanged:$state")
            dispatchPlaybackState(state)
        }
    }

    /**
     * A non-null service registers for changes and then processes the current sessions at once,
     * because the listener fires only on later changes; null unregisters and drops the controller.
     * Exceptions from the session manager are logged and not rethrown.
     */
    fun setNotificationListenerService(service: NotificationListenerService?) {
        try {
            if (service != null) {
                val componentName = ComponentName(context, service.javaClass)
                Timber.tag(TAG).i(
                    "bind service thread:%s componentName:%s",
                    Thread.currentThread().name,
                    componentName
                )
                sessionManager.addOnActiveSessionsChangedListener(sessionsChangedListener, componentName)
                sessionsChangedListener.onActiveSessionsChanged(sessionManager.getActiveSessions(componentName))
            } else {
                Timber.tag(TAG).i("unbind service thread:%s", Thread.currentThread().name)
                sessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener)
                resetController()
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e)
        }
    }

    val activeMediaController: MediaController?
        get() = activeController

    fun release() {
        sessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener)
        resetController()
    }

    /**
     * Passes false so that the listener receives the info even if it is unchanged.
     */
    fun updatePlaybackInfo() {
        activeController?.let {
            dispatchMetadata(it.metadata, false)
        }
    }

    fun updatePlaybackState() {
        dispatchPlaybackState(activeController?.playbackState)
    }

    private data class InnerPlaybackInfo(val title: String, val artist: String, val duration: Long)
    private data class InnerPlaybackState(
        val state: Int,
        val position: Long,
        val speed: Float
    )

    companion object {
        const val TAG = "Music"

        /**
         * Example: candidates [("a", PAUSED), ("b", PLAYING)] give index 1, so "b" is tracked. The
         * controller is replaced only when the package differs, so another session from the same
         * package keeps the existing controller.
         */
        private fun onActiveSessionsChanged(musicController: MusicController,mediaControllers: List<MediaController>?) {
            Timber.tag(TAG).i("onActiveSessionsChanged thread:" + Thread.currentThread().name)
            try {
                val candidates = (mediaControllers ?: emptyList()).map {
                    it.packageName to it.playbackState?.state
                }
                val foundIndex = MusicSessionPicker.pick(candidates)
                if (foundIndex < 0) {
                    // No proper media controller
                    musicController.resetController()
                    return
                }
                // A non-negative index means the list was non-null and had an entry there.
                val found = mediaControllers!![foundIndex]
                if (musicController.activeController?.packageName != found.packageName) {
                    musicController.updateController(found)
                }
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
            }
        }
    }

    /**
     * When a controller exists, a null state is dispatched before unregistering, which schedules a
     * report of state 0, position 0 and speed 0.
     */
    private fun resetController() {
        Timber.tag(TAG).i("release controller:${activeController?.packageName}")
        activeController?.let {
            dispatchPlaybackState(null)
            try {
                it.unregisterCallback(mediaControllerCallback)
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
            }
        }
        activeController = null
        lastPlaybackInfo = null
    }

    private fun updateController(mediaController: MediaController) {
        // Resetting first unregisters the callback from the previous controller, so only one
        // controller feeds the listener.
        resetController()
        Timber.tag(TAG).i("update controller:" + mediaController.packageName)
        val sessionToken = mediaController.sessionToken
        val newMediaController = MediaController(context, sessionToken)
        newMediaController.registerCallback(mediaControllerCallback)

        // The initial metadata is forced with false because lastPlaybackInfo was just cleared.
        dispatchMetadata(newMediaController.metadata, false)
        dispatchPlaybackState(newMediaController.playbackState)

        activeController = newMediaController
    }

    private fun dispatchMetadata(metadata: MediaMetadata?, skipIfNotChanged: Boolean) {
        if (metadata == null) {
            return
        }
        val listener = delegate.listener ?: return
        if (!delegate.isSupportMusicInfo()) {
            return
        }
        // A missing title or artist is reported as a single space rather than null.
        val title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE) ?: " "
        val artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: " "
        val duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)

        val newPlaybackInfo = InnerPlaybackInfo(title, artist, duration)
        if (newPlaybackInfo != lastPlaybackInfo || !skipIfNotChanged) {
            lastPlaybackInfo = newPlaybackInfo

            listener.onMusicInfoChange(title, artist, duration)
            Timber.tag(TAG).i("update info:$newPlaybackInfo")
        }
    }

    private fun dispatchPlaybackState(state: PlaybackState?) {
        val listener = delegate.listener ?: return
        if (!delegate.isSupportMusicState()) {
            return
        }
        // Debounce: only the last state within 750 ms is reported
        playbackStateDisposable?.dispose()
        val newState: Int
        val newPlaybackState: InnerPlaybackState
        if (state == null) {
            newState = 0
            newPlaybackState = InnerPlaybackState(newState, 0, 0f)
        } else {
            // The mapping is none or stopped to 0, playing to 1 and paused to 2. Any other state
            // returns here after the earlier dispose, so a pending report is cancelled and nothing
            // new is sent; for example, PLAYING followed by BUFFERING within 750 ms reports
            // nothing.
            newState = when (state.state) {
                PlaybackState.STATE_NONE, PlaybackState.STATE_STOPPED -> 0
                PlaybackState.STATE_PAUSED -> 2
                PlaybackState.STATE_PLAYING -> 1
                else -> return
            }
            newPlaybackState = InnerPlaybackState(newState, state.position, state.playbackSpeed)
        }
        // Observable.timer uses RxJava's computation scheduler by default, so the listener runs
        // off the caller's thread. onErrorComplete swallows exceptions thrown by the listener.
        playbackStateDisposable = Observable.timer(750, TimeUnit.MILLISECONDS)
            .flatMapCompletable {
                Completable.fromAction {
                    listener.onMusicStateChange(
                        newPlaybackState.state,
                        newPlaybackState.position,
                        newPlaybackState.speed
                    )
                }
            }
            .onErrorComplete()
            .subscribe()
    }
}
