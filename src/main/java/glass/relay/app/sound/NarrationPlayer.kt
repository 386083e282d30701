package glass.relay.app.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityManager
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.onboarding.Narration
import glass.relay.bridge.onboarding.NarrationSound
import glass.relay.bridge.onboarding.Narrator
import glass.relay.bridge.voice.VoiceCallState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Relay's voice — the recorded lines of [Narration], bundled as assets and played through
 * [MediaPlayer]. [Narrator] decides when each of them may sound; this object carries out its
 * commands, holding audio focus while a line plays and respecting the ringer.
 */
object NarrationPlayer {

    private const val TAG = "RelayNarration"

    private const val PREFS = "relay"
    /**
     * With 15 ms steps, the fade in is 8 steps and the fade out is 10.
     */
    private const val FADE_IN_MS = 120L
    private const val FADE_OUT_MS = 150L
    private const val RAMP_STEP_MS = 15L

    /** How often the conditions are read again while a line plays. */
    private const val WATCH_MS = 300L

    /**
     * The application context; non-null means install has run.
     */
    private var context: Context? = null
    private var available = false

    /** The machine, rebuilt whenever the mute preference is read. */
    private var narrator = Narrator()

    /**
     * player and line are set and cleared together; a line with no player never stays current.
     */
    private var player: MediaPlayer? = null
    private var line: Narration? = null
    private var focus: AudioFocusRequest? = null

    /**
     * The levels of the line being played, decoded on a worker and set once they arrive; null
     * until then.
     */
    @Volatile
    private var levels: FloatArray? = null
    private val main = Handler(Looper.getMainLooper())
    private var watch: Runnable? = null

    private val _muted = MutableStateFlow(false)

    /** Whether the wake's voice should stay down for this person. */
    val muted: StateFlow<Boolean> = _muted

    /** The language the lines are played in, read once at install. */
    private var language: Narration.Language = Narration.Language.EN

    /**
     * The player and the focus request share these attributes.
     */
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    /**
     * The level of what is being said right now, at the player's current position. Null when
     * nothing is playing or the levels are not decoded yet.
     *
     * The player can stop between the two calls, so an [IllegalStateException] is answered with
     * null rather than thrown.
     */
    fun power(): Float? {
        val mp = player ?: return null
        val levels = levels ?: return null
        return try {
            if (!mp.isPlaying) return null
            NarrationLevels.at(levels, mp.currentPosition)
        } catch (_: IllegalStateException) {
            null
        }
    }

    /** Idempotent. */
    fun install(context: Context) {
        if (this.context != null) return
        val app = context.applicationContext
        this.context = app
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val muted = prefs.getBoolean("onboarding.narration.muted", false)
        _muted.value = muted
        narrator = Narrator(muted = muted)
        language = Narration.Language.of(listOf(app.getString(R.string.narration_language)))

        // Availability only checks that the English voice asset is bundled; a missing line in
        // another language fails later, in play.
        available = try {
            app.assets.list("narration").orEmpty()
                .contains("${Narration.Voice.file(Narration.Language.EN)}.m4a")
        } catch (_: Exception) {
            false
        }
    }

    // --- The recorder-driven surface ----------------------------------------------------------

    /**
     * Install and say whether the voice is available to play, folded onto the call that installs
     * rather than one a caller has to remember to make first.
     */
    fun available(context: Context): Boolean {
        install(context)
        return available
    }

    /** Say the line, if the narrator allows it under the current conditions. */
    fun appear(context: Context, line: Narration?) {
        install(context)
        if (!available) return
        // While unavailable, the narrator is never told a line appeared.
        perform(narrator.appear(line, now()))
    }

    /** The screen saw it stop. */
    fun left(line: Narration?) = perform(narrator.left(line))

    /** The app went to the background: the playing line counts as left. */
    fun background() {
        val playing = line ?: return
        perform(narrator.left(playing))
    }

    fun toggleMute(context: Context) {
        install(context)
        // The flow changes at once; apply() writes the preference asynchronously.
        val muted = !_muted.value
        _muted.value = muted
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("onboarding.narration.muted", muted)
            .apply()
        perform(narrator.setMuted(muted, now()))
    }

    fun meet() = perform(narrator.meet())

    /**
     * Things that are true of the world and none of ours to decide: whether a voice session is
     * going on, the quiet preference, and whether touch exploration is on.
     */
    private fun now(): Narrator.Conditions {
        val ctx = context
            ?: return Narrator.Conditions()
        // If the conversation cannot be read, no voice session counts as present.
        val voice: VoiceCallState? = try {
            RelayApplication.from(ctx).conversation.voice.value
        } catch (_: Exception) {
            null
        }
        val accessibility = ctx.getSystemService(AccessibilityManager::class.java)
            ?.isTouchExplorationEnabled == true
        return Narrator.Conditions(
            conversation = voice != null && (voice.session.active || voice.open || voice.speaking),
            quiet = RelayPrefs(ctx).quiet,
            screenReader = accessibility,
        )
    }

    private fun perform(command: Narrator.Command) = when (command) {
        Narrator.Command.None -> Unit
        Narrator.Command.Stop -> stop()
        is Narrator.Command.Play -> play(command.line)
    }

    // --- Primitives ---------------------------------------------------------------------------

    private fun play(next: Narration) {
        val ctx = context ?: return
        cancelWatch()

        // Interrupt cleanly: the new line may not speak over a fading old one.
        player?.let { discard(it) }
        player = null
        line = null

        val audio = ctx.getSystemService(AudioManager::class.java)
        val ringer = when (audio?.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> NarrationSound.Ringer.SILENT
            AudioManager.RINGER_MODE_VIBRATE -> NarrationSound.Ringer.VIBRATE
            else -> NarrationSound.Ringer.NORMAL
        }
        // Every path that ends without playing tells the narrator the line ended and gives up any
        // held focus.
        if (!NarrationSound.audible(ringer)) {
            Diag.state(TAG, "narration: ${next.id} held by the ringer")
            release()
            narrator.ended(next)
            return
        }

        val file = "narration/${next.file(language)}.m4a"

        val mp = MediaPlayer()
        try {
            ctx.assets.openFd(file).use { afd ->
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            mp.setAudioAttributes(attributes)
            mp.prepare()
        } catch (t: Exception) {
            Diag.state(TAG, "narration: ${next.id} is not bundled (${t.javaClass.simpleName})")
            mp.release()
            release()
            narrator.ended(next)
            return
        }

        // Focus is asked for only after the asset prepared, so a missing file never takes it.
        if (!takeFocus(audio)) {
            Diag.state(TAG, "narration: no sound for ${next.id}")
            discard(mp)
            release()
            narrator.ended(next)
            return
        }

        // Identity checks drop callbacks from players already replaced.
        mp.setOnCompletionListener { player ->
            main.post { if (this@NarrationPlayer.player === player) finished(next) }
        }
        mp.setOnErrorListener { player, _, _ ->
            main.post { if (this@NarrationPlayer.player === player) finished(next) }
            // Returning true marks the error handled, so the completion listener does not fire as
            // well.
            true
        }

        // Starting silent lets the fade in begin from zero.
        mp.setVolume(0f, 0f)
        try {
            mp.start()
        } catch (_: IllegalStateException) {
            discard(mp)
            release()
            narrator.ended(next)
            return
        }
        ramp(mp, from = 0f, to = 1f, ms = FADE_IN_MS)

        // Decode on a worker; if this one has gone stale by the time it answers, the levels die
        // with it and the card simply waits for the next.
        levels = null
        NarrationLevels.decode(ctx, file) { decoded ->
            main.post { if (line === next) levels = decoded }
        }

        Diag.state(
            TAG,
            "narration: saying ${next.id} in ${language.raw}, ${mp.duration / 100 / 10.0} s",
        )

        player = mp
        line = next
        // The world is re-read while the line plays, so the narrator can end it when it changes.
        val changed = object : Runnable {
            override fun run() {
                if (line !== next) return
                perform(narrator.changed(now()))
                // Reschedules only while this line is still current; perform above may have ended
                // it.
                if (line === next) main.postDelayed(this, WATCH_MS)
            }
        }
        watch = changed
        main.postDelayed(changed, WATCH_MS)
    }

    /** Fade out what is playing and forget it. */
    private fun stop() {
        cancelWatch()
        line = null
        val mp = player
        if (mp == null) {
            release()
            return
        }
        // Cleared before the fade, so a new play during the fade does not discard this player.
        player = null
        ramp(mp, from = 1f, to = 0f, ms = FADE_OUT_MS) {
            discard(mp)
            // A new line that started during the fade reuses the held focus, so it is released
            // only if nothing took over.
            if (player == null) release()
        }
    }

    /** A line ended: tell the narrator, and tear the player down if it is still the current line.
     *  A stale callback from a player that was already replaced only reaches the narrator. */
    private fun finished(ended: Narration) {
        // Stale endings still reach the narrator; only the teardown is skipped.
        narrator.ended(ended)
        if (line !== ended) return
        cancelWatch()
        line = null
        player?.let { discard(it) }
        player = null
        release()
    }

    private fun cancelWatch() {
        watch?.let { main.removeCallbacks(it) }
        watch = null
    }

    private fun discard(mp: MediaPlayer) {
        try {
            // stop() throws in some player states; release always runs.
            mp.stop()
        } catch (_: IllegalStateException) {
        }
        mp.release()
    }

    private fun ramp(mp: MediaPlayer, from: Float, to: Float, ms: Long, then: () -> Unit = {}) {
        val steps = (ms / RAMP_STEP_MS).coerceAtLeast(1)
        for (i in 1..steps) {
            main.postDelayed(
                {
                    // A fade in gives 0.125, 0.25 … 1.0 at 15, 30 … 120 ms; a fade out ends at 0.0
                    // after 150 ms.
                    val volume = from + (to - from) * i / steps
                    try {
                        mp.setVolume(volume, volume)
                    } catch (_: IllegalStateException) {
                    }
                    // then runs only once the final volume is set.
                    if (i == steps) then()
                },
                i * RAMP_STEP_MS,
            )
        }
    }

    private fun takeFocus(audio: AudioManager?): Boolean {
        // One request is held across lines until release.
        if (focus != null) return true
        if (audio == null) return false
        // Any loss of focus, even one that allows ducking, ends the current line.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener(
                AudioManager.OnAudioFocusChangeListener { change ->
                    // Something else wants the ears: stop now rather than ducking under it.
                    if (
                        change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                        change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
                        change == AudioManager.AUDIOFOCUS_LOSS
                    ) line?.let { finished(it) }
                },
                main,
            )
            .build()
        val client = audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (client) focus = request
        return client
    }

    private fun release() {
        val request = focus ?: return
        // Cleared first, so a second call does nothing.
        focus = null
        val ctx = context ?: return
        ctx.getSystemService(AudioManager::class.java)
            ?.abandonAudioFocusRequest(request)
    }
}
