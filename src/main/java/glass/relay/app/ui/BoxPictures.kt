package glass.relay.app.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import glass.relay.app.RelayApplication
import glass.relay.bridge.conversation.ChatPicture
import glass.relay.bridge.conversation.SaidPhoto
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.glasses.Stills
import java.io.File
import java.security.MessageDigest

object BoxPictures {

    // Decoded bitmaps, bounded by their byte count (24 MB).
    private val memory = object : LruCache<String, Fetched>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Fetched) = value.bitmap.byteCount
    }

    // Memory cache key for a photo.
    private fun keyOf(photo: SaidPhoto): String = "photo:${photo.id}|${photo.capture}"

    /** What renders right now, for the caller's first frame. */
    fun cached(path: String): Fetched? = memory[path]

    fun cached(photo: SaidPhoto): Fetched? = memory[keyOf(photo)]

    /**
     * Finds the picture behind a photo, trying its sources in order.
     *
     * @param photo The photo as its agent wrote it.
     * @return The decoded picture, or `null` when no source has the photo.
     */
    fun fetch(app: RelayApplication, photo: SaidPhoto): Fetched? {
        // The key includes the capture, so the same id with a different capture misses.
        memory[keyOf(photo)]?.let { return it }
        for (source in ChatPicture.sources(photo)) {
            val fetched = when (source) {
                is ChatPicture.Source.Phone -> {
                    val file = Stills(File(app.filesDir, "stills")).file(source.capture)
                    // A read failure counts as no picture, so the next source is tried.
                    file?.let { runCatching { it.readBytes() }.getOrNull()?.let { bytes -> decode(bytes, file) } }
                }
                is ChatPicture.Source.Box -> fetch(app, source.path)
            }
            // The first source that decodes wins and is cached under the photo's key.
            if (fetched != null) {
                // Rewrapped to record which source supplied the picture.
                val keyed = Fetched(fetched.bitmap, fetched.file, source)
                memory.put(keyOf(photo), keyed)
                return keyed
            }
        }
        return null
    }

    /**
     * Finds the picture behind a box path, from memory, the disk cache or the door.
     *
     * @param path The box-relative path the agent named.
     * @return The decoded picture, or `null` when neither the memory nor the disk
     *   holds the picture and the door cannot deliver one.
     */
    fun fetch(app: RelayApplication, path: String): Fetched? {
        memory[path]?.let { return it }
        val cache = File(app.cacheDir, "pictures").apply { mkdirs() }
        // Hashing gives every path a flat, fixed-length file name.
        val onDisk = File(cache, key(path))
        // A missing file also reports length 0, so both missing and empty files go to the door.
        val bytes = if (onDisk.length() > 0) {
            onDisk.readBytes()
        } else {
            val door = app.boxDoor() ?: return null
            val reached = door.fetch(path, timeoutMillis = 20_000L, maxBytes = 16 * 1024 * 1024)
            // Only a transport failure is reported against the door. An answered non-ok or empty
            // response just yields null.
            if (reached is BoxResult.Failed) app.doorFailed(door)
            val body = (reached as? BoxResult.Answered)?.response?.takeIf { it.ok }?.body?.takeIf { it.isNotEmpty() }
                ?: return null
            // A failed write only means the picture is fetched again next time.
            try {
                onDisk.writeBytes(body)
            } catch (e: Exception) {
            }
            body
        }
        val fetched = decode(bytes, onDisk) ?: return null
        memory.put(path, fetched)
        return fetched
    }

    private fun decode(bytes: ByteArray, file: File): Fetched? {
        // Decode bounds first, then subsample by powers of two.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Picks the smallest power of two that brings half the longest side under 1024, so decoded
        // sides stay below 2048. A 4000 px side gives sample 2 and 2000 px, and a 1500 px side
        // gives sample 1.
        val sample = generateSequence(1) { it * 2 }
            .first { maxOf(bounds.outWidth, bounds.outHeight) / (it * 2) < 1024 }
        val bitmap = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        return Fetched(bitmap, file)
    }

    // File name on disk: hex of the first 12 bytes of the path's SHA-256.
    private fun key(path: String): String =
        MessageDigest.getInstance("SHA-256").digest(path.toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }
}
