package glass.relay.bridge.diagnostics

import java.io.File

// The file's content is the switch: "on" or "off". Any other content reads
// Unset; a file that exists but cannot be read reads Unreadable.
class FileAppEventsSwitch(
    private val file: File,
    private val disk: TelemetryDisk,
) : AppEventsSwitch {
    override fun read(): AppEventsSwitchReading {
        // A missing file is Unset, which is different from an existing file that fails to read.
        if (!disk.exists(file)) return AppEventsSwitchReading.Unset
        // Trimming lets the newline that write() appends still read back as "on" or "off".
        val word = runCatching { disk.read(file) }.getOrNull()?.decodeToString()?.trim()
            ?: return AppEventsSwitchReading.Unreadable
        return when (word) {
            "on" -> AppEventsSwitchReading.Set(true)
            "off" -> AppEventsSwitchReading.Set(false)
            else -> AppEventsSwitchReading.Unset
        }
    }

    override fun write(value: Boolean): Boolean {
        // A failure to create the directory is ignored; only the replace
        // decides the result.
        runCatching { file.parentFile?.let(disk::makeDirectory) }
        val word = if (value) "on\n" else "off\n"
        return runCatching { disk.replace(file, word.toByteArray()) }.isSuccess
    }
}
