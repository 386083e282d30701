package glass.relay.app.glasses

import android.content.Context
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.glasses.AIGlassesImportHold
import glass.relay.bridge.glasses.GlassesImport
import glass.relay.bridge.glasses.ImportState
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Copies the glasses' album to the phone: one [GlassesImport] at a time over [glasses]'
 * importer, into [album], with its progress in [state]. Pictures the glasses send over
 * Bluetooth land in the same album.
 */
class GlassesImports(private val context: Context, private val glasses: () -> AIGlasses) {

    /** The phone folder the glasses' pictures and videos land in. */
    val album: File = File(context.filesDir, "album")

    private val _state = MutableStateFlow<ImportState>(ImportState.Idle)
    val state: StateFlow<ImportState> = _state

    private val hold = AIGlassesImportHold()

    /** Runs the import and the microphone give-back, one after the other. */
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "relay-import").apply { isDaemon = true } }

    private val lock = Any()
    private var running: GlassesImport? = null

    /** Starts a copy unless one is under way or the glasses offer no importer. */
    fun start() {
        val source = glasses().importer ?: return
        val run = synchronized(lock) {
            if (running != null) return
            album.mkdirs()
            GlassesImport(
                source = source,
                dir = album,
                mic = glasses().mic,
                hold = hold,
                schedule = { ms, task -> worker.schedule({ task() }, ms, TimeUnit.MILLISECONDS) },
                sleep = { ms -> Thread.sleep(ms) },
                publish = { _state.value = it },
                onFile = { file, _ -> landed(file) },
                log = { Diag.i(TAG, it) },
            ).also { running = it }
        }
        worker.execute {
            try {
                run.run()
            } finally {
                synchronized(lock) { if (running === run) running = null }
            }
        }
    }

    fun cancel() {
        synchronized(lock) { running }?.cancel()
    }

    /** Puts a finished import's notice away. A copy under way is left to run. */
    fun dismiss() {
        if (!_state.value.running) _state.value = ImportState.Idle
    }

    /** Files a picture the glasses sent over Bluetooth under [name]; false when it could not be written. */
    fun keepBluetoothPicture(bytes: ByteArray, name: String): Boolean = try {
        album.mkdirs()
        val file = File(album, name)
        // Written beside and renamed, so the album never lists a half-written picture.
        val part = File(album, ".$name.part")
        part.writeBytes(bytes)
        if (!part.renameTo(file)) {
            part.delete()
            false
        } else {
            landed(file)
            true
        }
    } catch (e: Exception) {
        Diag.i(TAG, "a Bluetooth picture could not be kept: ${e.javaClass.simpleName}")
        false
    }

    /** A new file in the album goes to the gallery too when the owner asked for that. */
    private fun landed(file: File) {
        if (GallerySaves.savesNew(context)) GallerySaves.save(context, album, listOf(file))
    }

    private companion object {
        const val TAG = "RelayImport"
    }
}
