package glass.relay.app.wake

import glass.relay.app.telemetry.Diag
import glass.relay.bridge.wake.WakeModelFault
import glass.relay.bridge.wake.WakeModelFile
import glass.relay.bridge.wake.WakeModelProgress
import glass.relay.bridge.wake.WakeModels
import glass.relay.bridge.wake.WakeTrainedPhrase
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Puts the wake models into [directory]: each missing file is downloaded from the address
 * [WakeModels] names, checked against its pinned size and checksum, and only then moved into
 * place. Blocks; callers run it on their own thread.
 */
class WakeModelInstaller(private val directory: File) {

    /** Installs the files [phrase] needs. Null once they are all in place, else why not. */
    fun ensure(phrase: WakeTrainedPhrase, progress: (WakeModelProgress) -> Unit): WakeModelFault? =
        install(WakeModels.files(phrase), progress)

    /** Installs the speaker model voiceprints are made with. */
    fun ensureVoiceprint(progress: (WakeModelProgress) -> Unit): WakeModelFault? =
        install(listOf(WakeModels.VOICEPRINT), progress)

    private fun install(files: List<WakeModelFile>, progress: (WakeModelProgress) -> Unit): WakeModelFault? {
        val total = files.sumOf { it.bytes }
        val missing = files.filterNot(::inPlace)
        // What is already on disk counts as done from the start.
        var done = total - missing.sumOf { it.bytes }
        progress(WakeModelProgress(done, total))
        if (missing.isEmpty()) return null
        if (!directory.isDirectory && !directory.mkdirs()) return WakeModelFault.NoSpace(WakeModels.bytesNeeded(missing))
        val needed = WakeModels.bytesNeeded(missing)
        if (directory.usableSpace < needed) return WakeModelFault.NoSpace(needed)
        for (file in missing) {
            val before = done
            val bytes = when (val got = download(file) { read -> progress(WakeModelProgress(before + read, total)) }) {
                is Got.Bytes -> got.bytes
                is Got.Fault -> return got.fault
            }
            if (!WakeModels.verifies(file, bytes)) {
                Diag.w(TAG, "${file.name} arrived damaged (${bytes.size} bytes)")
                return WakeModelFault.Damaged
            }
            // Written beside the model and renamed, so a model in place is always whole.
            val part = File(directory, file.name + ".part")
            try {
                part.writeBytes(bytes)
                val target = File(directory, file.name)
                if (!part.renameTo(target)) throw IOException("could not move ${file.name} into place")
            } catch (e: IOException) {
                part.delete()
                Diag.w(TAG, "${file.name} could not be written: ${e.message}")
                return WakeModelFault.NoSpace(needed)
            }
            done = before + file.bytes
            progress(WakeModelProgress(done, total))
        }
        return null
    }

    private fun inPlace(file: WakeModelFile): Boolean {
        val local = File(directory, file.name)
        return local.isFile && local.length() == file.bytes
    }

    private sealed class Got {
        class Bytes(val bytes: ByteArray) : Got()
        class Fault(val fault: WakeModelFault) : Got()
    }

    /** The file's bytes, or why they could not be had. Reading stops past the pinned size. */
    private fun download(file: WakeModelFile, read: (Long) -> Unit): Got {
        val connection = try {
            URL(file.url).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            return Got.Fault(WakeModelFault.Unavailable)
        }
        return try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.instanceFollowRedirects = true
            val status = connection.responseCode
            if (status !in 200..299) {
                Diag.w(TAG, "${file.name}: the server answered $status")
                return Got.Fault(WakeModelFault.Unavailable)
            }
            val out = ByteArrayOutputStream(file.bytes.toInt())
            val buffer = ByteArray(64 * 1024)
            var count = 0L
            connection.inputStream.use { input ->
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    count += n
                    // More than the pinned size can never verify.
                    if (count > file.bytes) return Got.Fault(WakeModelFault.Damaged)
                    read(count)
                }
            }
            Got.Bytes(out.toByteArray())
        } catch (e: IOException) {
            Diag.w(TAG, "${file.name}: ${e.javaClass.simpleName}")
            Got.Fault(WakeModelFault.Offline)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TAG = "RelayWake"
        const val TIMEOUT_MS = 20_000
    }
}
