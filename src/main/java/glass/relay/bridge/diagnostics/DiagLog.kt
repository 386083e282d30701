package glass.relay.bridge.diagnostics

import java.io.File

/** Rolling diagnostic log, one line per entry: "epochMs level tag message".
 * Once the size cap would be exceeded, lines older than 48h are dropped and then the oldest half of the rest.*/
class DiagLog(
    private val file: File,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {

    fun append(
        level: String,
        tag: String,
        message: String,
        error: Throwable? = null,
    ) {
        // Error line carries exception class + top frames, not only the message.
        val suffix = if (error != null) {
            val ex = CrashStack.exception(error)
            val frames = CrashStack.frames(error).take(4).joinToString(",") { it.identifier }
            " exc=$ex at=$frames"
        } else {
            ""
        }
        // The message is capped at 400 characters before the error suffix and the scrubbed text at
        // 600 (MAX_LINE). Newlines become spaces so one entry stays one line.
        val line = "${nowMs()} ${LogScrubber.scrub("$level $tag ${message.replace('\n', ' ').take(400)}$suffix").take(600)}\n"
        synchronized(lock) {
            try {
                file.parentFile?.mkdirs()
                // Trimming happens before the append, so the new line always lands after the
                // shortened content.
                if (file.length() + line.length > MAX_BYTES) {
                    trim()
                }
                file.appendText(line)
            } catch (_: Throwable) {
                // Drop the line on failure.
            }
        }
    }

    /** Lines no older than sinceMs, scrubbed again on read.*/
    fun lines(sinceMs: Long): List<String> = synchronized(lock) {
        // sinceMs is a window back from now, not an absolute time.
        val cutoff = nowMs() - sinceMs
        val all = try {
            file.readLines()
        } catch (_: Throwable) {
            emptyList()
        }
        // A line without a numeric timestamp counts as 0 and falls outside any window that ends
        // after epoch 0.
        all.filter { (it.substringBefore(' ').toLongOrNull() ?: 0) >= cutoff }
            .map { it.substringBefore(' ') + " " + LogScrubber.scrub(it.substringAfter(' ', "")) }
    }

    /** Deletes the whole log.*/
    fun erase() {
        synchronized(lock) {
            try {
                file.delete()
            } catch (_: Throwable) {
            }
        }
    }

    private fun trim() {
        val cutoff = nowMs() - MAX_AGE_MS
        val kept = try {
            file.readLines().filter { (it.substringBefore(' ').toLongOrNull() ?: 0) >= cutoff }
        } catch (_: Throwable) {
            emptyList()
        }
        // Keeps the newer half of the lines that survive the age cut: 7 kept lines drop the oldest
        // 3 and leave 4.
        file.writeText(kept.drop(kept.size / 2).joinToString("") { "$it\n" })
    }

    private val lock = Any()

    companion object {
        const val MAX_AGE_MS = 48L * 60 * 60 * 1000
        const val MAX_BYTES = 256 * 1024L
        const val MAX_LINE = 600
    }
}
