package glass.relay.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import glass.relay.app.telemetry.Diag
import glass.relay.bridge.voice.AnswerArchive
import glass.relay.bridge.voice.AnswerLoudness
import glass.relay.bridge.voice.PlaybackRoute
import glass.relay.bridge.voice.VoiceReplySlice
import glass.relay.bridge.voice.VoiceRoute
import glass.relay.bridge.voice.VoiceSpeaker
import glass.relay.bridge.wake.SpeechCue

import java.util.concurrent.LinkedBlockingQueue

/**
 * Plays answer slices on a single streaming track, written from a background thread. A slice is
 * sent to the built-in loudspeaker when its route asks for it or when [onSpeaker] says so at the
 * moment the slice arrives; otherwise it plays on the default route. Slices are also handed to
 * [archive], when there is one.
 */
class AnswerSpeaker(
    context: Context,
    private val onSpeaker: () -> Boolean,
    private val archive: AnswerArchive? = null,
) : VoiceSpeaker {
  private val audio = context.getSystemService(AudioManager::class.java)
  private val attributes =
      AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANT)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()

  // The built-in loudspeaker, if the phone has one. Without it, a loud answer plays wherever the
  // route already points.
  private val loudspeakerDevice: AudioDeviceInfo? =
      audio?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.firstOrNull {
        it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
      }

  private val queue = LinkedBlockingQueue<Any>()
  @Volatile private var generation = 0
  @Volatile private var released = false

  private var track: AudioTrack? = null
  private var trackRate = 0

  // Requested with the first played slice and kept until release.
  private var focus: AudioFocusRequest? = null

  private val loudness = AnswerLoudness()

  // The answer currently being archived; `""` means none is in progress.
  private var archiving = ""

  @Volatile private var cueNext = false

  // A slice waiting to be written, tagged with the generation it was queued in.
  private class Pending(
      val generation: Int,
      val slice: VoiceReplySlice,
      val loud: Boolean,
      val cue: Boolean,
  )

  private object Stop

  private val writer =
      Thread({ drain() }, "relay-answer-speaker").apply {
        isDaemon = true
        start()
      }

  override fun play(slice: VoiceReplySlice) {
    if (released || !slice.playable) return
    if (archive != null) {
      // A change of answer starts a new archive entry, and the final slice closes it.
      if (slice.answer != archiving) {
        archive.begin()
        archiving = slice.answer
      }
      archive.write(slice)
      if (slice.isFinal) {
        archive.finish()
        archiving = ""
      }
    }
    holdFocus()
    // A requested cue goes with the next slice only.
    val cue = cueNext
    cueNext = false
    // Whether a slice plays loud is fixed here, when it is queued, not when it is written.
    queue.put(
        Pending(generation, slice, slice.route == VoiceRoute.Speaker || onSpeaker(), cue),
    )
  }

  override fun cue() {
    cueNext = true
  }

  override fun flush() {
    // The writer checks this number for each slice and during its current write, so bumping it
    // discards both queued and in-flight audio.
    generation += 1
    queue.clear()
    synchronized(this) {
      track?.let {
        try {
          // Drop what the track has buffered but leave it playing.
          it.pause()
          it.flush()
          it.play()
        } catch (e: Exception) {}
      }
    }
  }

  override fun release() {
    if (released) return
    released = true
    // Flushing first ends any write in progress; Stop then ends the writer thread when it takes it
    // from the queue.
    flush()
    queue.put(Stop)
    synchronized(this) {
      track?.let {
        try {
          it.stop()
        } catch (e: Exception) {}
        it.release()
      }
      track = null
    }
    focus?.let { audio?.abandonAudioFocusRequest(it) }
    focus = null
  }

  // Requested once and kept until release.
  private fun holdFocus() {
    if (focus != null) return
    val request =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener { change ->
              // Losing focus, for a while or for good, cuts off what is queued.
              if (
                  change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                      change == AudioManager.AUDIOFOCUS_LOSS
              ) {
                flush()
              }
            }
            .build()
    audio?.requestAudioFocus(request)
    focus = request
  }

  private fun drain() {
    while (true) {
      val pending = queue.take()
      if (pending === Stop) return
      pending as Pending
      // Slices queued before a flush carry an older generation and are skipped.
      if (pending.generation != generation) continue
      val output =
          synchronized(this) { trackFor(pending.slice.playbackRate, pending.loud) } ?: continue
      // The loudness pass works on a copy, so the slice's own array, already handed to the
      // archive, is left as it was.
      val bytes =
          pending.slice.data.copyOf().also { loudness.processPcm16(it, pending.slice.playbackRate) }
      val spoken =
          if (pending.cue) {
            cueBytes(pending.slice.playbackRate) + bytes
          } else {
            bytes
          }
      var written = 0
      // A flush or release mid-slice stops the write. A write may take fewer bytes than offered,
      // so the rest is retried from the offset.
      while (written < spoken.size && pending.generation == generation && !released) {
        val n =
            try {
              output.write(spoken, written, spoken.size - written)
            } catch (e: Exception) {
              -1
            }
        // Zero, a negative error code or an exception drops the rest of the slice.
        if (n <= 0) break
        written += n
      }
    }
  }

  private fun cueBytes(rate: Int): ByteArray {
    val samples = SpeechCue.pcm16(SpeechCue.STANDARD, rate)
    // Little-endian PCM16, low byte first: a sample of -2 (0xFFFE) becomes 0xFE, then 0xFF.
    return ByteArray(samples.size * 2) { i ->
      val s = samples[i / 2].toInt()
      (if (i % 2 == 0) s and 0xFF else (s shr 8) and 0xFF).toByte()
    }
  }

  /**
   * One track is kept while the rate stays the same, and a new rate stops and releases the old
   * one. The preferred device is set for every slice; null gives the default route.
   */
  private fun trackFor(rate: Int, loud: Boolean): AudioTrack? {
    if (released) return null
    track?.let { existing ->
      if (trackRate == rate) {
        existing.preferredDevice = if (loud) loudspeakerDevice else null
        return existing
      }
      try {
        existing.stop()
      } catch (e: Exception) {}
      existing.release()
      track = null
    }
    val format =
        AudioFormat.Builder()
            .setSampleRate(rate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
    // Buffer at least 200 ms of audio: rate / 5 samples at 2 bytes each. At 16000 Hz that is 3200
    // samples, or 6400 bytes, unless the platform minimum is larger.
    val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val created =
        try {
          AudioTrack.Builder()
              .setAudioAttributes(attributes)
              .setAudioFormat(format)
              .setTransferMode(AudioTrack.MODE_STREAM)
              .setBufferSizeInBytes(maxOf(min, rate / 5 * 2))
              .build()
        } catch (e: Exception) {
          Diag.w("RelayVoice", "an answer with no conversation open would not play: ${e.javaClass.simpleName}")
          return null
        }
    created.preferredDevice = if (loud) loudspeakerDevice else null
    created.play()
    track = created
    trackRate = rate
    return created
  }
}
