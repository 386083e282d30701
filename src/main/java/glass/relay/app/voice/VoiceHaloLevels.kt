package glass.relay.app.voice

import glass.relay.bridge.voice.PlayedLevels
import glass.relay.bridge.voice.VoiceHalo
import glass.relay.bridge.voice.VoiceReplySlice
import glass.relay.bridge.voice.VoiceSpectrum

import kotlin.collections.ArrayDeque

/**
 * The glow's levels for the reply voice the bridge sends.
 *
 * Each slice is queued after what is already playing, together with the time it ends, so this end knows when each has played; reading the levels first lets go of every slice whose end has passed.
 */
object VoiceHaloLevels {

  private val lock = Any()
  /**
   * End time of the last queued slice, in ms; 0 after reset, so the next slice starts from now.
   */
  private var tail = 0L
  private val levels = PlayedLevels()
  // When each queued slice ends, in the order they play.
  private val ends = ArrayDeque<Long>()

  /** A slice of the reply, queued after what is already playing. */
  fun scheduled(slice: VoiceReplySlice, nowMs: Long = System.currentTimeMillis()) {
    val bytesPerSample = 2
    // An odd trailing byte has no partner and is dropped.
    val frames = slice.data.size / bytesPerSample
    val floats = FloatArray(frames)
    // 16-bit little-endian samples, scaled to -1..1.
    for (i in 0 until frames) {
      val lo = slice.data[i * bytesPerSample].toInt() and 0xFF
      val hi = slice.data[i * bytesPerSample + 1].toInt()
      // Bytes 0x34, 0x12 give 0x1234 = 4660, about 0.142; bytes 0x00, 0x80 give -32768, exactly
      // -1.
      floats[i] = (lo or (hi shl 8)).toShort() / 32768f
    }
    val sound = if (frames == 0) VoiceHalo.Sound(0f) else VoiceSpectrum.sound(floats, slice.playbackRate.toDouble())
    synchronized(lock) {
      // A slice that has played is behind them.
      drain(nowMs)
      // The queue carries on from what is playing now, or from now if nothing is.
      tail = maxOf(tail, nowMs) + slice.speechMs
      levels.scheduled(sound)
      ends.addLast(tail)
    }
  }

  private fun drain(nowMs: Long) {
    // Each end removed is matched by one played(), keeping the ends and the levels in step; an end
    // equal to now counts as played.
    while (ends.isNotEmpty() && ends.first() <= nowMs) {
      ends.removeFirst()
      levels.played()
    }
  }

  /** The level of what is playing now, or null when nothing is. */
  fun heard(nowMs: Long = System.currentTimeMillis()): VoiceHalo.Sound? {
    synchronized(lock) {
      drain(nowMs)
      return levels.sound
    }
  }

  /** Anything left in it describes a conversation that is over. */
  fun reset() {
    synchronized(lock) {
      levels.reset()
      ends.clear()
      tail = 0L
    }
  }
}
