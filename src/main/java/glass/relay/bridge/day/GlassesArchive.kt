package glass.relay.bridge.day

import java.io.File
import java.io.FileOutputStream
import java.time.ZoneId

/**
 * Writes each capture as an Ogg Opus file on the phone.
 *
 * A capture is open while [isOpen]; [onClosed] is the only way a finished file leaves this class.
 *
 * It takes a route and PCM and hands back a file that holds only complete pages.
 */
class GlassesArchive(
    private val directory: File,
    private val now: () -> Long,
    private val wall: () -> Long = System::currentTimeMillis,
    private val schedule: (delayMs: Long, block: () -> Unit) -> Unit,
    private val encoder: () -> OpusEncoding?,
    private val log: (String) -> Unit = {},
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    // The wire string is what appears after reason= in the close log line.
    enum class CloseReason(val wire: String) {
        Gap("gap"),
        Limit("limit"),
        Route("route"),
        Stop("stop"),
        Recovered("recovered"),
        Asked("asked"),
    }

    /**
     * Returns whether the record was taken.
     *
     * On true the file is deleted; on false it is kept under `held`, where the next [recover] hands it over again.
     */
    @Volatile
    var onClosed: ((ArchiveRecord) -> Boolean)? = null

    /**
     * Fired when a capture opens or closes, with the new value.
     */
    @Volatile
    var onOpenChanged: ((Boolean) -> Unit)? = null

    /**
     * Where bytes are still being written.
     *
     * Anything left here is picked up by [recover].
     */
    val openDir: File get() = File(directory, "open")

    /**
     * Files that could not be handed over; [recover] offers them again.
     */
    val heldDir: File get() = File(directory, "held")

    init {
        openDir.mkdirs()
        heldDir.mkdirs()
    }

    /**
     * Guards the open record and the watchdog ticket.
     *
     * A record is taken out of [active] and finished under this, so it is finished exactly once.
     */
    private val lock = Any()

    private var active: OpenRecord? = null

    /**
     * A finished record and the log line that describes it.
     */
    private class Closed(val record: ArchiveRecord, val line: String, val partial: Boolean = false)

    private var watchdogTicket = 0

    val isOpen: Boolean get() = synchronized(lock) { active != null }

    /** The capture in progress: its name, route and seconds written so far. */
    val current: Triple<String, ArchiveRoute, Double>?
        get() = synchronized(lock) { active?.let { Triple(it.name, it.route, it.writer.seconds) } }

    /**
     * Append one PCM burst to the capture for [route], opening one if none is open.
     *
     * When the policy asks for a rotation, the capture in progress is closed first and a new one is opened.
     */
    fun offer(route: ArchiveRoute, pcm: ShortArray, sampleRate: Int = 16000, channels: Int = 1) {
        // Only 16 kHz mono is accepted; anything else is dropped.
        if (sampleRate != 16000 || channels != 1) return
        // An empty burst neither opens a capture nor counts as activity.
        if (pcm.isEmpty()) return
        val time = now()
        val (openedNow, closed) = synchronized(lock) {
            var closed: Closed? = null
            active?.let { record ->
                val verdict = ArchivePolicy.verdict(
                    ArchivePolicy.Open(record.route, record.openedAt, record.lastChunkAt), route, time
                )
                if (verdict is ArchivePolicy.Verdict.Rotate) {
                    active = null
                    closed = finish(record, verdict.reason)
                }
            }
            val opened = if (active == null) {
                // When no encoder or file can be had, active stays null and this burst is dropped;
                // the next burst tries to open again.
                openRecord(route, time)?.also { active = it }?.name
            } else null
            active?.let { record ->
                record.lastChunkAt = time
                record.append(pcm)
            }
            opened to closed
        }
        // The closed capture is reported after the lock is released, so log and the callbacks
        // never run while it is held.
        closed?.let { report(it) }
        openedNow?.let {
            log("RelayArchive: opened $it route=${route.wire}")
            onOpenChanged?.invoke(true)
            startWatchdog()
        }
    }

    /**
     * Closes the capture in progress, if any.
     */
    fun stop() {
        val closed = synchronized(lock) {
            // With nothing open, stop does not report and fires no callback.
            val record = active ?: return
            active = null
            finish(record, CloseReason.Stop)
        }
        report(closed)
    }

    /**
     * Closes the capture in progress now and returns its name, or null when none is open.
     */
    fun cut(): String? {
        val closed = synchronized(lock) {
            val record = active ?: return null
            active = null
            finish(record, CloseReason.Asked)
        }
        report(closed)
        return closed.record.name
    }

    /**
     * Trims files left in `open` to their complete pages, closes them and hands them over; files that do not scan go to `held`.
     *
     * The start time is read from the file name.
     *
     * Files in `held` are handed over again.
     */
    fun recover() {
        for (file in openDir.listFiles().orEmpty().sortedBy { it.name }) {
            if (!file.isFile) continue
            // Skip the capture that is being written right now.
            if (synchronized(lock) { active?.name } == file.name) continue
            val bytes = runCatching { file.readBytes() }.getOrNull() ?: continue
            val scan = OggReader.scan(bytes)
            val route = ArchiveRoute.ofName(file.name)
            if (scan == null || route == null) {
                file.renameTo(File(heldDir, file.name))
                continue
            }
            // A trailing partial page is cut off, and a closing page is added unless the file
            // already ended with one.
            val whole = if (scan.endsWithEOS) bytes.copyOf(scan.completeBytes) else bytes.copyOf(scan.completeBytes) + OggReader.closingPage(scan)
            // The file is rewritten in place before it is handed over.
            file.writeBytes(whole)
            val record = ArchiveRecord(
                name = file.name,
                route = route,
                startedAtMs = ArchiveRecord.startedAtMs(file.name, zone) ?: 0L,
                durationS = Math.round(scan.seconds).toInt(),
                file = file,
                reason = CloseReason.Recovered,
            )
            log("RelayArchive: recovered ${record.name} ${scan.seconds.toInt()}s ${whole.size}B of ${bytes.size}B")
            // A refusal here moves the file from open to held.
            hand(record, recovered = false)
        }
        for (file in heldDir.listFiles().orEmpty().sortedBy { it.name }) {
            if (!file.isFile) continue
            val route = ArchiveRoute.ofName(file.name) ?: continue
            val bytes = runCatching { file.readBytes() }.getOrNull() ?: continue
            // A file that does not scan is left where it is.
            val scan = OggReader.scan(bytes) ?: continue
            val record = ArchiveRecord(
                name = file.name,
                route = route,
                startedAtMs = ArchiveRecord.startedAtMs(file.name, zone) ?: 0L,
                durationS = Math.round(scan.seconds).toInt(),
                file = file,
                reason = CloseReason.Recovered,
            )
            // The file is already in held, so a refusal leaves it where it is.
            hand(record, recovered = true)
        }
    }

    /**
     * Takes an encoder and creates the file for a new capture.
     *
     * Returns null, with a log line, when either cannot be had.
     */
    private fun openRecord(route: ArchiveRoute, at: Long): OpenRecord? {
        val wallAt = wall()
        val name = ArchiveRecord.name(wallAt, route, zone)
        val encoding = encoder()
        if (encoding == null) {
            log("RelayArchive: refused $name — this phone has no Opus encoder")
            return null
        }
        val file = File(openDir, name)
        // If the file cannot be created, the encoder is released here.
        val out = runCatching { openDir.mkdirs(); FileOutputStream(file) }.getOrElse {
            encoding.release()
            log("RelayArchive: refused $name — could not create the file")
            return null
        }
        // Header bytes the writer emits before the record exists are counted in head and moved
        // into the record's byte count once it is built.
        var self: OpenRecord? = null
        var head = 0
        var lost = false
        val writer = OggOpusWriter(
            {
                if (!lost) lost = runCatching { out.write(it) }.isFailure
                val record = self
                if (lost) record?.failed = true
                else if (record == null) head += it.size else record.bytes += it.size
            },
            preSkip = encoding.preSkip48k,
        )
        self = OpenRecord(name, route, file, at, wallAt, out, encoding, writer)
        self.bytes = head
        self.failed = lost
        return self
    }

    private fun finish(record: OpenRecord, reason: CloseReason): Closed {
        // Bumping the ticket makes any watchdog check already scheduled for this record return
        // without acting.
        watchdogTicket++
        // The codec is drained before it is freed, and a failure here must not strand the file open.
        runCatching { record.encoder.finish().forEach { record.writer.packet(it) } }
        // The encoder is released even when draining it failed.
        record.encoder.release()
        record.writer.close()
        // The bytes are synced to storage before the stream is closed and the file is handed over.
        // Failures are ignored.
        runCatching { record.out.fd.sync() }
        runCatching { record.out.close() }
        val seconds = record.writer.seconds
        return Closed(
            ArchiveRecord(
                name = record.name,
                route = record.route,
                startedAtMs = record.startedAtMs,
                durationS = Math.round(seconds).toInt(),
                file = record.file,
                reason = reason,
            ),
            "RelayArchive: closed ${record.name} ${Math.round(seconds)}s ${record.bytes}B reason=${reason.wire}",
            record.failed,
        )
    }

    private fun report(closed: Closed) {
        log(closed.line)
        onOpenChanged?.invoke(false)
        // A capture whose writes failed stays in `open`, where [recover] trims it to its complete pages.
        if (!closed.partial) hand(closed.record, recovered = false)
    }

    private fun hand(record: ArchiveRecord, recovered: Boolean) {
        // A callback that throws counts as a refusal.
        val kept = runCatching { onClosed?.invoke(record) == true }.getOrElse {
            log("RelayArchive: the queue refused ${record.name} — ${it.message}")
            false
        }
        // A taken record's file is deleted whether it came from open or held.
        if (kept) {
            if (record.file.exists()) record.file.delete()
        } else if (!recovered) {
            if (record.file.exists()) {
                heldDir.mkdirs()
                record.file.renameTo(File(heldDir, record.name))
            }
        }
        // A held file that is refused again stays in `held` for the next recover.
    }

    private fun startWatchdog() {
        // Each opened capture gets a new ticket, so checks left over from an earlier capture find
        // a mismatch and stop.
        val mine = synchronized(lock) { ++watchdogTicket }
        watch(mine, 5000L)
    }

    private fun watch(mine: Int, waitMs: Long) {
        schedule(waitMs) {
            // The check and the cut happen together under the lock, so a fresh burst is never cut.
            var again: Long? = null
            val closed: Closed? = synchronized(lock) {
                // A mismatch means this capture was already finished or a newer one has started.
                if (watchdogTicket != mine) return@synchronized null
                val record = active
                if (record == null) {
                    null
                } else {
                    val idle = now() - record.lastChunkAt
                    if (idle < 5000L) {
                        // The check waits only for the rest of the window: idle 3200 ms means a
                        // new check in 1800 ms.
                        again = 5000L - idle
                        null
                    } else {
                        active = null
                        finish(record, CloseReason.Gap)
                    }
                }
            }
            // Reporting and rescheduling happen after the lock is released.
            if (closed != null) report(closed) else again?.let { watch(mine, it) }
        }
    }

    /**
     * The encoder, the Ogg writer and the disk handle of one open capture.
     */
    private class OpenRecord(
        val name: String,
        val route: ArchiveRoute,
        val file: File,
        val openedAt: Long,
        val startedAtMs: Long,
        val out: FileOutputStream,
        val encoder: OpusEncoding,
        val writer: OggOpusWriter,
    ) {
        var bytes = 0
        var failed = false
        /**
         * A new capture counts as active from the moment it opens.
         */
        var lastChunkAt = openedAt

        fun append(pcm: ShortArray) {
            encoder.encode(pcm).forEach { writer.packet(it) }
        }
    }
}
