package glass.relay.bridge.glasses

import java.io.ByteArrayOutputStream

/**
 * Reassembly of the AI pair's picture packets, as a pure state machine the
 * tests can drive byte for byte.
 *
 * Status 1 (TRANSMITTING) carries more bytes and 0 (END) the last ones;
 * 254 means the glasses had no space and 255 that the Bluetooth link broke.
 * The assembled picture may not grow past [limitBytes].
 */
class AIPicAssembler(private val limitBytes: Int = MAX_BYTES) {
  private val buffer = ByteArrayOutputStream()
  private var packets = 0

  /**
   * Fold one packet in. Null while the transfer runs on; a photo or a
   * refusal once it ends or fails.
   */
  fun take(status: Int, flow: ByteArray?): Result<GlassesPhoto>? {
    packets += 1
    // Only the low 8 bits count, so a status of 0x1FF reads as 255.
    return when (status and 0xFF) {
      TRANSMITTING, END -> {
        // A null flow adds no bytes but still counts as a packet, and for END it still completes
        // the picture.
        if (flow != null) buffer.write(flow)
        // The check runs after writing, so the packet that pushes the buffer past the limit is the
        // one refused.
        if (buffer.size() > limitBytes) {
          Result.failure(AIGlassesStill.didNotComeThrough("the AI picture passed $limitBytes bytes in $packets packets", code = "too_big"))
        } else if ((status and 0xFF) == TRANSMITTING) {
          null
        } else {
          // Only the original slot is filled, so the JPEG and PNG whole checks decide the outcome.
          AIGlassesStill.photo(buffer.toByteArray(), null)
        }
      }
      NO_SPACE -> Result.failure(
        GlassesRefusal(
          GlassesRefusal.Kind.DeviceBusy,
          "The glasses are out of space for a picture.",
          "AI picture status 254 (the capture failed, no space) after $packets packets",
          code = "no_space",
          status = NO_SPACE,
        ),
      )
      CONNECTION -> Result.failure(
        AIGlassesStill.didNotComeThrough("AI picture status 255 (Bluetooth) after $packets packets", code = "link_broke", status = CONNECTION),
      )
      else -> Result.failure(AIGlassesStill.didNotComeThrough("AI picture status ${status and 0xFF} after $packets packets", code = "picture_status", status = status and 0xFF))
    }
  }

  companion object {
    const val ALBUM_MODE = 0
    const val AI_MODE = 1
    const val TRANSMITTING = 1
    const val END = 0
    const val NO_SPACE = 254
    const val CONNECTION = 255

    /** The largest picture accepted, in bytes. */
    const val MAX_BYTES = 4 * 1024 * 1024
  }
}
