package glass.relay.app.people

import android.media.MediaPlayer
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.people.CallRecordings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Plays a call's audio, fetched through the box door and cached as a file.
 *
 * A non-200 answer means the recording isn't there, which is reported as
 * "not on the box" rather than as a failure to reach it.
 */
class CallPlayer(
  private val app: RelayApplication,
  private val scope: CoroutineScope,
) {
  private var player: MediaPlayer? = null

  private val _playing = MutableStateFlow(false)
  val playing: StateFlow<Boolean> = _playing

  private val _loading = MutableStateFlow(false)
  val loading: StateFlow<Boolean> = _loading

  private val _fault = MutableStateFlow<Int?>(null)

  /** User-facing string resource id describing what went wrong, or null. */
  val fault: StateFlow<Int?> = _fault

  /**
   * Set by [close]. A playback job can outlive it (the fetch returns later),
   * and without this it would still `start()` a player nobody can stop.
   */
  private var closed = false

  /** Fetch (once) and play or pause this call. */
  fun toggle(id: String) {
    // A tap while playing pauses; a tap while a fetch is running is ignored so that only one load
    // runs at a time.
    if (_playing.value) return stop()
    if (_loading.value) return
    _fault.value = null
    scope.launch {
      // A loaded player is reused, so the file is fetched once per CallPlayer. A null from load
      // means it has already set a fault.
      val ready = player ?: load(id) ?: return@launch
      // close() ran during the fetch. Calling it again releases the player that load has just
      // created.
      if (closed) return@launch close() // don't play after close
      ready.start()
      _playing.value = true
    }
  }

  private suspend fun load(id: String): MediaPlayer? {
    _loading.value = true
    try {
      val result: Result<File> = withContext(Dispatchers.IO) {
        // No door or no answer is unreachable; any status but 200 means the
        // recording isn't there.
        val door = app.boxDoor()
          ?: return@withContext Result.failure(IllegalStateException("unreachable"))
        when (val fetched = door.fetch(
          CallRecordings.audioPath(id),
          timeoutMs = 60_000L,
          maxBytes = 64 * 1024 * 1024,
        )) {
          is BoxResult.Answered ->
            if (fetched.response.status == 200) {
              val cache = app.cacheDir
              Result.success(
                File(cache, "call-${id.filter { it.isLetterOrDigit() || it == '_' }}.audio")
                  .apply { writeBytes(fetched.response.body) }
              )
            } else Result.failure(NoSuchElementException())
          is BoxResult.Failed -> Result.failure(IllegalStateException("unreachable"))
        }
      }
      val file = result.getOrElse { e ->
        _fault.value = if (e is NoSuchElementException) R.string.call_not_on_box else R.string.call_unreachable
        return null
      }
      var created: MediaPlayer? = null
      return try {
        MediaPlayer().apply {
          created = this
          setDataSource(file.absolutePath)
          // The identity check keeps a released or replaced player's callbacks from changing the
          // state.
          setOnCompletionListener { mp -> if (player === mp) _playing.value = false }
          setOnErrorListener { mp, _, _ ->
            if (player === mp) {
              _playing.value = false
              _fault.value = R.string.call_couldnt_play
            }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            true
          }
          prepare()
          // The player is kept only after prepare() succeeds. A failed one is never stored, so the
          // next toggle fetches again.
          player = this
        }
      } catch (_: Exception) {
        created?.release()
        _fault.value = R.string.call_couldnt_play
        null
      }
    } finally {
      // This runs on every fault and exception too, so loading never stays stuck at true.
      _loading.value = false
    }
  }

  fun stop() {
    // The player is paused, not released, so the next toggle resumes it without a new fetch.
    player?.takeIf { it.isPlaying }?.pause()
    _playing.value = false
  }

  /** Stops and releases the player for good. */
  fun close() {
    closed = true
    stop()
    player?.release()
    player = null
  }
}
