package glass.relay.bridge.diagnostics

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Fixed-size ring of event lines in a memory-mapped file, so the lines written before
 * a process death can be read back by the next run. A header holds the run's labels,
 * followed by the slots, each a length word and the line bytes.
 */
class EventRing(private val file: File, private val slots: Int = SLOTS) {

  class Dying(
    val install: String,
    val sid: String,
    val launch: String,
    val build: String?,
    val pid: Int,
    val startedAt: Long,
    val lastSeq: Long,
    val lines: List<ByteArray>,
  )

  /**
   * Reads back the previous run's labels and lines; a torn or corrupt header reads back as null.
   */
  fun takeDying(): Dying? {
    synchronized(lock) {
      // A file this short cannot hold a header.
      if (!file.exists() || file.length() < HEADER.toLong()) return null
      val map = open() ?: return null
      return try {
        // The slot count must match this instance, because slot offsets depend on it.
        if (map.getInt(0) != MAGIC || map.getInt(4) != slots) return null
        val count = map.getLong(8)
        val install = text(map, INSTALL_AT, 36)
        val sid = text(map, SID_AT, 36)
        val launch = text(map, LAUNCH_AT, 36)
        // Labels must be UUIDs, not just the magic word.
        if (count <= 0 || !AppEventRules.isUUID(install) || !AppEventRules.isUUID(sid) || !AppEventRules.isUUID(launch)) return null
        val lines = mutableListOf<ByteArray>()
        // Only the last `slots` writes survive. With count 70 and 64 slots, indexes 6..69 read
        // slots 6..63, then 0..5.
        var index = maxOf(0L, count - slots)
        // Every slot that still holds bytes, oldest first.
        while (index < count) {
          // Slot offset is HEADER plus the slot number times SLOT (4 + MAX_LINE). Slot 2 starts at
          // 256 + 2 × 2052 = 4360.
          val at = HEADER + (index % slots).toInt() * SLOT
          val length = map.getInt(at + LEN)
          // A length of 0 marks a slot that is empty or was never committed.
          if (length in 1..MAX_LINE) {
            val buffer = ByteArray(length)
            map.position(at + TEXT)
            map.get(buffer)
            // Skip lines that are not whole.
            if (AppEventStore.looksWhole(buffer)) lines.add(buffer)
          }
          index++
        }
        val build = text(map, BUILD_AT, 16)
        // Header words are count at 8, lastSeq at 16, startedAt at 24 and pid at 32. An empty
        // build reads back as null.
        Dying(install, sid, launch, build.ifEmpty { null }, map.getInt(32), map.getLong(24), map.getLong(16), lines)
      } catch (_: Throwable) {
        null
      }
    }
  }

  /**
   * Erases the previous run's frames and writes the header for the current one.
   */
  fun begin(install: String, sid: String, launch: String, build: String?, pid: Int, startedAt: Long) {
    synchronized(lock) {
      val map = open() ?: return
      try {
        // Zeroing the whole map resets the count to 0 along with every slot.
        clear(map)
        map.putInt(0, MAGIC)
        map.putInt(4, slots)
        map.putInt(32, pid)
        map.putLong(24, startedAt)
        write(map, INSTALL_AT, 36, install)
        write(map, SID_AT, 36, sid)
        write(map, LAUNCH_AT, 36, launch)
        write(map, BUILD_AT, 16, build ?: "")
      } catch (_: Throwable) {
      }
    }
  }

  /**
   * Relabels an already mapped ring; without a mapping there is nothing to relabel.
   */
  fun identify(install: String, sid: String) {
    synchronized(lock) {
      // This never opens the file. It only acts after begin or takeDying has mapped it.
      val map = buffer ?: return
      try {
        write(map, INSTALL_AT, 36, install)
        write(map, SID_AT, 36, sid)
      } catch (_: Throwable) {
      }
    }
  }

  /** Writes a line into the next slot and records seq as the latest one. */
  fun note(line: ByteArray, seq: Long) {
    synchronized(lock) {
      val map = buffer ?: return
      // Oversized lines are dropped whole, not cut.
      if (line.size > MAX_LINE) return
      try {
        val count = map.getLong(8)
        val at = HEADER + (count % slots).toInt() * SLOT
        map.putInt(at + LEN, 0) // commit after the body, the order the reader relies on
        map.position(at + TEXT)
        map.put(line)
        map.putInt(at + LEN, line.size)
        map.putLong(16, seq)
        // The count moves last, so it never covers the new slot before that slot's length is set.
        map.putLong(8, count + 1)
      } catch (_: Throwable) {
      }
    }
  }

  /** Clears the mapped ring, or deletes the file when none is mapped. */
  fun erase() {
    synchronized(lock) {
      val map = buffer
      try {
        // Without a mapping, the file is deleted instead of being mapped only to be zeroed.
        if (map != null) clear(map) else file.delete()
      } catch (_: Throwable) {
      }
    }
  }

  private var channel: RandomAccessFile? = null
  private var buffer: MappedByteBuffer? = null
  private val lock = Any()

  private val size get() = HEADER + slots * SLOT

  private fun open(): MappedByteBuffer? {
    buffer?.let { return it }
    var opened: RandomAccessFile? = null
    return try {
      file.parentFile?.mkdirs()
      val guarded = RandomAccessFile(file, "rw")
      opened = guarded
      // With defaults, the file is sized to exactly 256 + 64 × 2052 = 131,584 bytes.
      if (guarded.length() != size.toLong()) guarded.setLength(size.toLong())
      val map = guarded.channel.map(FileChannel.MapMode.READ_WRITE, 0, size.toLong())
      channel = guarded
      buffer = map
      map
    } catch (_: Throwable) {
      try { opened?.close() } catch (_: Throwable) {}
      null
    }
  }

  private fun clear(map: MappedByteBuffer) {
    // Zeroing goes in chunks of at most 8 KiB. The default size takes 16 full chunks plus 512
    // bytes.
    val chunk = minOf(size, 8_192)
    val zeros = ByteArray(chunk)
    map.position(0)
    var left = size
    while (left > 0) {
      val step = minOf(left, chunk)
      map.put(zeros, 0, step)
      left -= step
    }
  }

  /**
   * A fixed-width field reads up to its first zero byte.
   */
  private fun text(map: ByteBuffer, at: Int, width: Int): String = ByteArray(width) { map.get(at + it) }
    .takeWhile { it != 0.toByte() }
    .toByteArray()
    .decodeToString()

  private fun write(map: ByteBuffer, at: Int, width: Int, value: String) {
    // Values are cut to width bytes and the rest is zero-filled, so a shorter label fully replaces
    // a longer one.
    val bytes = value.toByteArray(Charsets.UTF_8).take(width).toByteArray()
    repeat(width) { map.put(at + it, if (it < bytes.size) bytes[it] else 0) }
  }

  /** Drops the mapping without touching the file. */
  internal fun closeForTests() {
    synchronized(lock) {
      buffer = null
      try { channel?.close() } catch (_: Throwable) {}
      channel = null
    }
  }

  companion object {
    private const val MAGIC = 0x52494E47
    private const val HEADER = 256
    /**
     * The label fields are 36 bytes and build is 16 bytes. All of them end inside the 256-byte
     * header.
     */
    private const val INSTALL_AT = 40
    private const val SID_AT = 80
    private const val LAUNCH_AT = 120
    private const val BUILD_AT = 160
    private const val LEN = 0
    private const val TEXT = 4
    const val MAX_LINE = 2_048
    const val SLOTS = 64
    private val SLOT get() = TEXT + MAX_LINE
  }
}
