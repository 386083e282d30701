package glass.relay.app.wake

import android.content.Context
import glass.relay.bridge.wake.Voiceprint
import glass.relay.bridge.wake.Voiceprints
import java.io.File

/**
 * The voiceprints enrolled on this phone, kept in one file outside backups. Every write replaces
 * the file whole.
 */
class VoiceprintStore(context: Context) {

    private val file = File(context.applicationContext.noBackupFilesDir, "voiceprints.json")

    /** Every print, or none when the file is missing or unreadable. */
    fun all(): List<Voiceprint> = synchronized(LOCK) {
        if (!file.isFile) return emptyList()
        runCatching { Voiceprints.decode(file.readText()) }.getOrDefault(emptyList())
    }

    /** Keep [print], replacing an earlier print with the same label. */
    fun save(print: Voiceprint) = synchronized(LOCK) {
        write(Voiceprints.saving(print, all()))
    }

    /** Forget every voice. */
    fun forgetEveryone() = synchronized(LOCK) {
        file.delete()
        Unit
    }

    private fun write(prints: List<Voiceprint>) {
        file.parentFile?.mkdirs()
        val part = File(file.path + ".part")
        part.writeText(Voiceprints.encode(prints))
        if (!part.renameTo(file)) {
            part.delete()
            throw java.io.IOException("the voiceprints could not be saved")
        }
    }

    private companion object {
        /** One lock for every store, since they share the file. */
        val LOCK = Any()
    }
}
