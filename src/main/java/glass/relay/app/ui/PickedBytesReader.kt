package glass.relay.app.ui

import android.content.Context
import android.net.Uri

/** The picked file's bytes from its content URI, or null if it can't be read. */
class PickedBytesReader(private val context: Context, private val uri: Uri) {
    /**
     * Null covers both a provider that returns no stream and any read error. The whole file is
     * held in memory.
     */
    operator fun invoke(): ByteArray? = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
}
