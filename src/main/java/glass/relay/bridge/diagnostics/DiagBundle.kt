package glass.relay.bridge.diagnostics

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * Builds the gzipped plaintext bundle that accompanies an app report: the app log within the
 * rolling window, then the recent event lines.
 */
object DiagBundle {
    const val PATH = "/v1/app/diag"

    /** Maximum size of the gzipped body; log lines are dropped from the front until it fits. */
    const val MAX_BYTES = 5 * 1_048_576

    /** The rolling window of log lines: one day. */
    const val WINDOW_MS: Long = 24 * 3_600_000L

    const val WORDS_EN =
        "Also send this app's log to your Relay. It stays on your Relay."

    const val WORDS_FR =
        "Envoyer aussi le journal de l'app à votre Relay. Il reste sur votre Relay."

    /** The gzip body: the app log, then the event lines. */
    fun make(log: DiagLog, eventLines: List<String>): ByteArray {
        var lines = log.lines(WINDOW_MS)
        // Each round recompresses the whole body, since the compressed size is only known after
        // compressing.
        var body = gzip(lines, eventLines)
        // Drop a quarter of the log lines from the front until the body fits or no lines are left.
        while (body.size > MAX_BYTES && lines.isNotEmpty()) {
            // Dropping at least one line keeps short lists shrinking: 10 lines drop 2, and 3 lines
            // drop 1. Event lines are never dropped.
            lines = lines.drop(maxOf(1, lines.size / 4))
            body = gzip(lines, eventLines)
        }
        return body
    }

    private fun gzip(lines: List<String>, events: List<String>): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).bufferedWriter().use { w ->
            w.write("# relay app log\n")
            lines.forEach { w.write(it); w.write("\n") }
            w.write("# last events\n")
            events.forEach { w.write(it); w.write("\n") }
        }
        // Read only after use has closed the writer, which finishes the gzip stream and writes its
        // trailer.
        return out.toByteArray()
    }

    /** The upload's headers; empty values are left out. */
    fun headers(install: String, sid: String, eid: String): Map<String, String> =
        linkedMapOf(
            "Content-Type" to "application/gzip",
            "X-Relay-Install" to install,
            "X-Relay-Session" to sid,
            "X-Relay-Event" to eid,
            "X-Relay-Platform" to "android",
        ).filterValues { it.isNotEmpty() }
}
