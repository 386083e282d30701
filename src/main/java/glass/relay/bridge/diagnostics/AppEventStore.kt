/*
 * Buffers encoded app events in memory, writes them as newline-terminated lines into numbered
 * segment files under one directory per install, and hands them out as batches for sending.
 * Callers add events, persist moves due entries to disk, nextBatch or nextHeld reads unsent lines,
 * and letGo, release or hold settle each batch afterwards. Per-install state (segment list, read
 * cursor, build tags, account) is loaded once into an index and kept in step with the cursor,
 * builds and meta files. bufferLock guards the memory buffer and its counters, and diskLock guards
 * the index and the files; where both are held at once, diskLock is taken first. Size caps drop
 * the oldest segments and report the loss as Dropped counts.
 */
package glass.relay.bridge.diagnostics

import java.io.File
import java.io.IOException

class AppEventStore(
    val root: File,
    private val disk: TelemetryDisk,
    val limits: Limits = Limits(),
    build: String? = null,
    private val nowMono: () -> Long,
) {
    /**
     * One pending line in memory; event is null for raw lines from addLine, which are also
     * immutable, since is the add time from nowMono, and holdUntil of 0 means not held.
     */
    private class Buffered(
        val id: Long,
        val install: String,
        var event: AppEvent?,
        var line: ByteArray,
        val since: Long,
        val mutable: Boolean = true,
        var inFlight: Boolean = false,
        var holdUntil: Long = 0,
        val build: String? = null,
    ) {
        /**
         * Held while holdUntil is strictly in the future; a value of 0 or any past time counts as
         * free.
         */
        fun isHeld(now: Long): Boolean = holdUntil > now
    }
    /**
     * Queue and held segments draw their numbers from the same counter, so numbers from both lists
     * can be compared to find the oldest.
     */
    internal class Segment(val number: Long, var size: Long, var build: String? = null)
    /**
     * Per-install disk state; both lists are kept ascending by number, which the removeAt(0) calls
     * in enforceCaps depend on.
     */
    private class Index {
        val queue = ArrayList<Segment>()
        val held = ArrayList<Segment>()
        /**
         * The cursor is the first unsent byte: segment number plus byte offset inside it; without
         * hasCursor everything in the queue counts as unsent.
         */
        var hasCursor = false; var cursorSegment = 0L; var cursorOffset = 0L
        var account: String? = null; var accountOnDisk = false
        /**
         * False until the current tail segment's last byte has been checked for a newline; append
         * clears it after a failed write because the tail byte is then unknown.
         */
        var tailChecked = false
    }
    sealed class Part {
        data object Queue : Part()
        data class Held(val number: Long) : Part()
    }
    /**
     * Records where each batch line came from, so letGo can delete memory entries by id or move
     * the disk cursor.
     */
    sealed class Origin {
        data class Memory(val id: Long) : Origin()
        /**
         * end is the byte offset just past this line's newline, the position the cursor moves to
         * once the line is accepted.
         */
        data class Disk(val segment: Long, val end: Long) : Origin()
        data object HeldLine : Origin()
    }
    /**
     * lines and origins are parallel lists of equal length; index i of one describes index i of
     * the other.
     */
    class Batch(
        val install: String,
        val part: Part,
        val lines: List<ByteArray>,
        internal val origins: List<Origin>,
        val build: String? = null,
    ) {
        val count: Int get() = lines.size
        /**
         * Slices lines and origins with the same range, so the pairing survives.
         */
        fun slice(range: IntRange) = Batch(install, part, lines.slice(range), origins.slice(range), build)
    }
    /**
     * queued is true when the install has unsent disk lines or sendable lines in memory; held
     * reports held segments only.
     */
    data class Epoch(val install: String, val account: String?, val queued: Boolean, val held: Boolean)
    /**
     * Defaults: 512 KiB per segment, 8 MiB for queued plus held bytes, 2 MiB for held bytes alone,
     * due at 50 events or 30 000 ms of age, and at most 2000 buffered entries.
     */
    data class Limits(
        val segmentBytes: Int = 512 * 1024,
        val capBytes: Int = 8 * 1024 * 1024,
        val heldCapBytes: Int = 2 * 1024 * 1024,
        val bufferEvents: Int = 50,
        val bufferAgeMs: Long = 30_000,
        val bufferCeiling: Int = 2000,
    )
    /**
     * Loss counters: full for the total cap and buffer ceiling, holdCap for the held cap, torn for
     * unreadable lines; add merges another report into this one.
     */
    data class Dropped(var full: Int = 0, var holdCap: Int = 0, var torn: Int = 0) {
        val isEmpty: Boolean get() = full == 0 && holdCap == 0 && torn == 0
        fun add(other: Dropped) {
            full += other.full; holdCap += other.holdCap; torn += other.torn
        }
    }

    /**
     * A build passed to the constructor is kept only if AppEventRules.isBuild accepts it,
     * otherwise it becomes null.
     */
    val build: String? = build?.takeIf(AppEventRules::isBuild)
    /**
     * Counts entries evicted by the buffer ceiling since the last persist, which reports and
     * resets it.
     */
    private var memoryDropped = 0
    private var tornSeen = 0
    private val bufferLock = Any()
    private val buffer = ArrayList<Buffered>()
    private var nextBufferId = 1L
    private val diskLock = Any()
    /**
     * Null until loadIndex first scans the disk; after that all reads and changes go through this
     * cached map.
     */
    private var index: HashMap<String, Index>? = null
    /**
     * Next segment number to hand out; loadIndex raises it above every number found on disk so new
     * files do not collide with old ones.
     */
    private var counter = 1L
    /**
     * After a failed persist, automatic writes wait until this time; 0 means no back-off.
     */
    private var writeRetryAt = 0L
    private var writesSuspended = false

    /**
     * Returns whether the buffer is now due to be persisted. A positive holdForMs keeps the entry
     * out of persist and batches until that much time has passed or a release clears it.
     */
    fun add(event: AppEvent, line: ByteArray, install: String, holdForMs: Long = 0, build: String? = this.build): Boolean =
        synchronized(bufferLock) {
            val now = nowMono()
            buffer.add(Buffered(nextBufferId++, install, event, line, now, holdUntil = if (holdForMs > 0) now + holdForMs else 0, build = build))
            // When the ceiling is passed the oldest entry is evicted: with the default 2000,
            // adding entry 2001 drops index 0 and counts it in memoryDropped.
            if (buffer.size > limits.bufferCeiling) { buffer.removeAt(0); memoryDropped += 1 }
            dueUnlocked()
        }

    fun addLine(line: ByteArray, install: String, build: String? = this.build): Boolean = synchronized(bufferLock) {
        buffer.add(Buffered(nextBufferId++, install, null, line, nowMono(), mutable = false, build = build))
        if (buffer.size > limits.bufferCeiling) { buffer.removeAt(0); memoryDropped += 1 }
        dueUnlocked()
    }

    /**
     * Changes only the newest buffered entry with this eid that is mutable and not in flight;
     * returns false when none matches or change returns null, leaving the entry untouched.
     */
    fun update(eid: String, change: (AppEvent) -> AppEvent?): Boolean = synchronized(bufferLock) {
        val target = buffer.indices.reversed().firstOrNull { index ->
            val item = buffer[index]
            item.event?.eid == eid && !item.inFlight && item.mutable
        } ?: return false
        val event = buffer[target].event ?: return false
        val updated = change(event) ?: return false
        buffer[target].event = updated
        // The stored bytes are regenerated from the changed event, so a later persist or batch
        // sends the updated form.
        buffer[target].line = updated.line()
        true
    }

    /**
     * Records ready_ms clamped to at least 0; if the event was found, the hold on every buffered
     * entry with that eid is cleared.
     */
    fun markReady(eid: String, ms: Long): Boolean {
        val found = update(eid) { it.copy(fields = it.fields + ("ready_ms" to AppEventValue.Whole(maxOf(0L, ms)))) }
        if (found) release(eid)
        return found
    }

    /**
     * Clears holds on every buffered entry with this eid, whatever its inFlight or mutable state.
     */
    fun release(eid: String) {
        synchronized(bufferLock) {
            buffer.filter { it.event?.eid == eid }.forEach { it.holdUntil = 0 }
        }
    }

    fun releaseHolds() {
        synchronized(bufferLock) {
            for (event in buffer) event.holdUntil = 0
        }
    }

    fun isDue(): Boolean = synchronized(bufferLock) { dueUnlocked() }

    // Caller holds bufferLock.
    private fun dueUnlocked(): Boolean {
        // Suspension or an active retry window makes the buffer not due, however many entries
        // wait.
        if (writesSuspended || nowMono() < writeRetryAt) return false
        val now = nowMono()
        val candidates = buffer.filter { !it.inFlight && !it.isHeld(now) }
        val first = candidates.firstOrNull() ?: return false
        // Only entries not in flight and not held count. Example: 10 such entries with the first
        // added at 1000 and now at 31000 are due by age, since 30000 reaches bufferAgeMs.
        return candidates.size >= limits.bufferEvents || nowMono() - first.since >= limits.bufferAgeMs
    }

    val bufferedCount: Int get() = synchronized(bufferLock) { buffer.size }
    fun isSuspended(): Boolean = synchronized(bufferLock) { writesSuspended }
    fun setSuspended(value: Boolean) { synchronized(bufferLock) { writesSuspended = value } }

    /**
     * Returns how many entries were discarded; the eviction and torn counters are left as they
     * are.
     */
    fun clearMemory(): Int = synchronized(bufferLock) {
        val count = buffer.size
        buffer.clear()
        count
    }

    /**
     * Moves sendable buffered entries to disk and returns what was lost. force skips the retry
     * window but not suspension; inFlightToo also takes entries already lent to a batch.
     */
    fun persist(force: Boolean = false, inFlightToo: Boolean = false): Dropped = synchronized(diskLock) {
        val (taken, dropped) = synchronized(bufferLock) {
            // These returns leave both synchronized blocks, so nothing is taken and an empty
            // report comes back.
            if (writesSuspended) return Dropped()
            if (!force && nowMono() < writeRetryAt) return Dropped()
            val now = nowMono()
            // Selection and removal use the same predicate and the same now, so exactly the
            // selected entries leave the buffer.
            val selected = buffer.filter { (inFlightToo || !it.inFlight) && !it.isHeld(now) }
            buffer.removeAll { (inFlightToo || !it.inFlight) && !it.isHeld(now) }
            // Evictions since the last persist are reported here and the counter restarts at zero.
            val memory = Dropped(full = memoryDropped)
            memoryDropped = 0
            selected to memory
        }
        if (taken.isEmpty()) return dropped
        // Groups by install and build in first-seen order, because one append writes to a single
        // install and a segment carries one build.
        val groups = LinkedHashMap<Pair<String, String?>, ArrayList<Buffered>>()
        for (item in taken) groups.getOrPut(item.install to item.build) { ArrayList() }.add(item)
        val failed = ArrayList<Buffered>()
        for ((key, items) in groups) {
            // After the first failed group, later groups are not attempted and go back with it,
            // keeping them in their original order behind it.
            val lines = if (failed.isEmpty()) {
                items.map { it.line }
            } else {
                failed.addAll(items)
                continue
            }
            if (!append(lines, key.first, key.second)) failed.addAll(items)
        }
        // Caps are applied even when an append failed, since partly written data may have grown
        // the disk total.
        dropped.add(enforceCaps())
        synchronized(bufferLock) {
            if (failed.isNotEmpty()) {
                // Failed entries go back to the front, ahead of anything added while the lock was
                // released, so their order is kept.
                buffer.addAll(0, failed)
                // Re-buffering must not exceed the ceiling.
                while (buffer.size > limits.bufferCeiling) { buffer.removeAt(0); dropped.full += 1 }
                // A failure starts a back-off of bufferAgeMs; a fully successful pass clears it.
                writeRetryAt = nowMono() + limits.bufferAgeMs
            } else writeRetryAt = 0
        }
        dropped
    }

    private fun segmentFile(install: String, number: Long, held: Boolean): File =
        File(File(root, install), number.toString().padStart(16, '0') + if (held) "" else "")

    /**
     * Builds the index once from the disk: each directory whose name passes AppEventRules.isUUID
     * is an install whose segment files, cursor, builds and meta files are read. A file that
     * cannot be read is treated as absent, and a cursor or meta file in the wrong shape is
     * ignored.
     */
    private fun loadIndex(): HashMap<String, Index> {
        index?.let { return it }
        val table = HashMap<String, Index>()
        var high = 0L
        // Both the segment numbers and the cursor segment feed high, so counter ends up past
        // anything seen on disk.
        for (installName in disk.list(root)) {
            if (!AppEventRules.isUUID(installName)) continue
            val directory = File(root, installName)
            val epoch = Index()
            for (name in disk.list(directory)) {
                val parts = name.split(*charArrayOf())
                if (parts.size != 2) continue
                val number = parts[0].toLongOrNull() ?: continue
                val file = File(directory, name)
                val size = disk.size(file) ?: 0L
                if (parts[1] == "") epoch.queue.add(Segment(number, size))
                if (parts[1] == "") epoch.held.add(Segment(number, size))
                high = maxOf(high, number)
            }
            epoch.queue.sortBy { it.number }
            epoch.held.sortBy { it.number }
            // The cursor file must hold exactly two numeric tokens, a segment number and a byte
            // offset.
            val cursor = (try { disk.read(File(directory, "cursor")) } catch (e: Throwable) { null })?.decodeToString()
                ?.trim()?.split(*charArrayOf())?.filter { it.isNotEmpty() }
            val cursorSegment = cursor?.getOrNull(0)?.toLongOrNull()
            val cursorOffset = cursor?.getOrNull(1)?.toLongOrNull()
            if (cursor?.size == 2 && cursorSegment != null && cursorOffset != null) {
                epoch.hasCursor = true
                epoch.cursorSegment = cursorSegment
                epoch.cursorOffset = cursorOffset
                high = maxOf(high, cursorSegment)
            }
            // Segments missing from the builds file keep a null build.
            val builds = Companion.readBuilds(
                (try { disk.read(File(directory, "builds")) } catch (e: Throwable) { null }) ?: ByteArray(0)
            )
            for (segment in epoch.queue) segment.build = builds[segment.number]
            for (segment in epoch.held) segment.build = builds[segment.number]
            val meta = (try { disk.read(File(directory, "meta")) } catch (e: Throwable) { null })?.decodeToString()
                ?.trim()?.split(*charArrayOf())?.filter { it.isNotEmpty() }
            // The meta file binds the install to an account only when it holds exactly two tokens
            // and the first is account; such an account is marked as already on disk.
            if (meta?.size == 2 && meta[0] == "account") { epoch.account = meta[1]; epoch.accountOnDisk = true }
            table[installName] = epoch
        }
        counter = maxOf(counter, high + 1)
        index = table
        return table
    }

    /**
     * Rewrites the whole builds file from every queue and held segment with a build, plus the
     * segment about to be created. Returns true without touching the file when no segment has a
     * build, and false when the write fails.
     */
    private fun writeBuilds(install: String, epoch: Index, adding: Pair<Long, String?>): Boolean {
        val pairs = (epoch.queue + epoch.held).mapNotNull { segment -> segment.build?.let { segment.number to it } } +
            listOfNotNull(adding.second?.let { adding.first to it })
        if (pairs.isEmpty()) return true
        val text = pairs.sortedBy { it.first }
            .joinToString("") { "${it.first.toString().padStart(16, '0')} ${it.second}\n" }
        return try {
            val directory = File(root, install)
            disk.makeDirectory(directory)
            disk.replace(File(directory, "builds"), text.toByteArray())
            true
        } catch (e: Throwable) { false }
    }

    /**
     * Writes the meta file only when an account is known and not yet on disk; returns false only
     * when that write fails.
     */
    private fun ensureAccount(install: String, epoch: Index): Boolean {
        val account = epoch.account
        if (account == null || epoch.accountOnDisk) return true
        return try {
            val directory = File(root, install)
            disk.makeDirectory(directory)
            disk.replace(File(directory, "meta"), "account $account\n".toByteArray())
            epoch.accountOnDisk = true
            true
        } catch (e: Throwable) { false }
    }

    /**
     * Writes lines to the install's queue, filling the last segment and opening new ones as
     * needed. Returns false on the first failure, leaving any lines already written in the index.
     */
    private fun append(lines: List<ByteArray>, install: String, build: String?): Boolean {
        val table = loadIndex()
        val epoch = table.getOrPut(install) { Index() }
        try { disk.makeDirectory(File(root, install)) } catch (e: Throwable) { return false }
        if (!ensureAccount(install, epoch)) return false
        var remaining = lines
        while (remaining.isNotEmpty()) {
            // The tail is reused only for the same build and when the next line plus 2 bytes still
            // fit. Example: a 524000-byte tail and a 300-byte line give 524302, over 524288, so a
            // new segment opens.
            val tail = epoch.queue.lastOrNull()?.takeIf { it.size + remaining.first().size + 2 <= limits.segmentBytes && it.build == build }
            val bytes = ArrayList<ByteArray>()
            var populations = 0
            val existing = tail
            // The first write to a tail since loading or a failure reads its last byte; if that is
            // not a newline, one is written first so the new line starts on its own.
            if (existing != null && !epoch.tailChecked && existing.size > 0) {
                val last = try { disk.read(segmentFile(install, existing.number, false), existing.size - 1, 1) } catch (e: Throwable) { null }
                if (last != null && last.isNotEmpty() && last[0] != NEWLINE) {
                    bytes.add(byteArrayOf(NEWLINE)); populations += 1
                }
            }
            epoch.tailChecked = true
            // A new segment has the full segmentBytes available; populations is the running byte
            // count of this write, repair newline included.
            val available = limits.segmentBytes - (existing?.size ?: 0L)
            var count = 0
            while (count < remaining.size) {
                val next = remaining[count]
                // The first line is always taken even when larger than the space left, so an
                // oversized line still lands in a segment of its own.
                if (count > 0 && populations + next.size + 1 > available) break
                bytes.add(next); bytes.add(byteArrayOf(NEWLINE)); populations += next.size + 1; count += 1
            }
            val total = ByteArray(populations)
            var offset = 0
            for (item in bytes) { item.copyInto(total, offset); offset += item.size }
            // Only a new segment consumes a number from counter.
            val number = existing?.number ?: run { val value = counter; counter += 1; value }
            val file = segmentFile(install, number, false)
            // The build tag is recorded before the segment file is created, so a segment never
            // exists on disk untagged when its build is non-null.
            if (existing == null && !writeBuilds(install, epoch, number to build)) return false
            // On an IOException the file's real size is read back so the index matches whatever
            // prefix reached the disk.
            try { disk.append(file, total) } catch (e: IOException) {
                // Account for whatever prefix reached the disk.
                val written = disk.size(file) ?: 0L
                val segment = existing?.let { s -> epoch.queue.lastOrNull { it.number == s.number } }
                if (segment != null) { segment.size = written }
                else if (written > 0) epoch.queue.add(Segment(number, written, build = build))
                epoch.tailChecked = false // uncertain tail byte: recheck on next append
                return false
            }
            // The segment is looked up again by number, and its size grows by exactly the bytes
            // written.
            val segment = existing?.let { s -> epoch.queue.lastOrNull { it.number == s.number } }
            if (segment != null) segment.size += total.size
            else epoch.queue.add(Segment(number, total.size.toLong(), build = build))
            remaining = remaining.subList(count, remaining.size)
        }
        return true
    }

    /**
     * Lists installs with something to send or holding held segments, oldest first by their lowest
     * queue or held segment number.
     */
    fun epochs(current: String): List<Epoch> {
        val withMemory = synchronized(bufferLock) {
            val now = nowMono()
            buffer.filter { !it.inFlight && !it.isHeld(now) }.map { it.install }.toSet()
        }
        return synchronized(diskLock) {
            val table = loadIndex()
            buildList {
                for ((install, epoch) in table) {
                    val queued = hasUnsent(epoch)
                    val held = epoch.held.isNotEmpty()
                    if (!queued && !held && install !in withMemory) continue
                    // An install with data only in memory sorts with Long.MAX_VALUE, behind every
                    // install that has segments.
                    val oldest = minOf(epoch.queue.firstOrNull()?.number ?: Long.MAX_VALUE, epoch.held.firstOrNull()?.number ?: Long.MAX_VALUE)
                    add(oldest to Epoch(install, epoch.account, queued || install in withMemory, held))
                }
                // Installs present only in memory get no account, since none is bound in the
                // index.
                for (install in withMemory) if (table[install] == null) add(Long.MAX_VALUE to Epoch(install, null, true, false))
            }.sortedWith { a, b ->
                if (a.first != b.first) return@sortedWith a.first.compareTo(b.first)
                // On ties the current install sorts last.
                val x = a.second.install; val y = b.second.install
                if (x != current && y == current) -1 else if (x == current && y != current) 1 else 0
            }.map { it.second }
        }
    }

    fun account(install: String): String? = synchronized(diskLock) { loadIndex()[install]?.account }

    /**
     * Binds an account to an install; rebinding the same account that is already on disk does
     * nothing.
     */
    fun bind(install: String, account: String) {
        synchronized(diskLock) {
            val epoch = loadIndex().getOrPut(install) { Index() }
            if (epoch.account == account && epoch.accountOnDisk) return
            // A changed account marks the meta file stale so ensureAccount rewrites it.
            if (epoch.account != account) epoch.accountOnDisk = false
            epoch.account = account
            // While suspended the binding is kept only in the index; a later append or hold writes
            // it.
            if (!isSuspended()) ensureAccount(install, epoch)
        }
    }

    /**
     * Collects up to maxEvents lines and roughly maxBytes from unsent disk lines, then from memory
     * when memory is true, all sharing the first line's build. Memory entries taken are marked in
     * flight until letGo or release settles them. Returns null when nothing qualifies.
     */
    fun nextBatch(install: String, maxEvents: Int = 200, maxBytes: Int = 254 * 1024, memory: Boolean): Batch? {
        val items = ArrayList<ByteArray>()
        val origins = ArrayList<Origin>()
        var buildFilter: String? = null
        var builtThisCall = false
        // Until the first line is taken any build fits; after that only the same build does.
        fun compatible(build: String?) = !builtThisCall || buildFilter == build
        var bytes = 0
        var torn = 0
        synchronized(diskLock) {
            loadIndex()[install]?.let { epoch ->
                if (epoch.hasCursor) {
                    // Segments wholly before the cursor are deleted before reading.
                    val spent = epoch.queue.filter { it.number < epoch.cursorSegment }
                    spent.forEach { disk.remove(segmentFile(install, it.number, false)) }
                    epoch.queue.removeAll { it.number < epoch.cursorSegment }
                }
                segments@ for ((ordinal, segment) in epoch.queue.withIndex()) {
                    val offset = if (epoch.hasCursor && segment.number == epoch.cursorSegment) epoch.cursorOffset else 0L
                    if (offset >= segment.size) continue
                    // A segment with a different build ends the disk part, because later lines
                    // must not be sent ahead of it.
                    if (!compatible(segment.build)) break
                    val data = try {
                        // Reads at most maxBytes plus 4096 bytes, so the last accepted line can
                        // run past maxBytes and still be found whole.
                        disk.read(segmentFile(install, segment.number, false), offset, minOf(segment.size - offset, (maxBytes + 4096).toLong()).toInt())
                    } catch (e: Throwable) { null }
                    // A read error or empty read stops the disk scan without changing the cursor.
                    if (data == null || data.isEmpty()) break
                    var scan = 0
                    while (scan < data.size) {
                        val newline = Companion.indexOfByte(data, scan, NEWLINE)
                        if (newline < 0) {
                            // A trailing partial line can only be skipped when it ends a finished segment.
                            if (data.size + offset != segment.size || ordinal >= epoch.queue.size - 1 || items.isNotEmpty()) break@segments
                            // A partial line is skipped only when it ends a segment read to its
                            // end, a later segment exists, and nothing is in the batch yet; the
                            // cursor then moves to the segment's end.
                            torn += 1; epoch.hasCursor = true; epoch.cursorSegment = segment.number; epoch.cursorOffset = segment.size
                            break
                        }
                        val lineBytes = data.copyOfRange(scan, newline)
                        val end = offset + newline + 1
                        if (Companion.looksWhole(lineBytes)) {
                            // The first line is accepted even when it alone exceeds maxBytes; each
                            // later line must fit, counting one newline byte per line.
                            if (items.size == maxEvents || (items.isNotEmpty() && lineBytes.size + bytes + 1 > maxBytes)) break@segments
                            items.add(lineBytes); origins.add(Origin.Disk(segment.number, end)); bytes += lineBytes.size + 1
                            if (!builtThisCall) { buildFilter = segment.build; builtThisCall = true }
                        } else if (lineBytes.isNotEmpty() && items.isEmpty()) {
                            // Skip a torn line at the head of the batch.
                            torn += 1; epoch.hasCursor = true; epoch.cursorSegment = segment.number; epoch.cursorOffset = end
                        } else if (lineBytes.isNotEmpty()) {
                            // A torn line after accepted lines ends the batch, leaving it at the
                            // head of the next call, where it is skipped.
                            break@segments
                        }
                        scan = newline + 1
                    }
                    if (items.size == maxEvents) break
                }
            }
        }
        // Memory lines come after disk lines, the order in which they would have been written.
        if (memory && items.size < maxEvents) {
            synchronized(bufferLock) {
                val due = nowMono()
                for (item in buffer) {
                    // Entries for other installs, in flight, held or of another build are passed
                    // over and the scan continues.
                    if (item.install != install || item.inFlight || item.isHeld(due) || !compatible(item.build)) continue
                    if (items.size == maxEvents || (items.isNotEmpty() && item.line.size + bytes + 1 > maxBytes)) break
                    item.inFlight = true
                    items.add(item.line); origins.add(Origin.Memory(item.id)); bytes += item.line.size + 1
                    if (!builtThisCall) { buildFilter = item.build; builtThisCall = true }
                }
            }
        }
        if (torn > 0) synchronized(bufferLock) { tornSeen += torn }
        // The batch carries the build of its first line, or null when there was none.
        return if (items.isEmpty()) null else Batch(install, Part.Queue, items, origins, if (builtThisCall) buildFilter else null)
    }

    /**
     * Collects the first capture group of every pattern match in the two newest queue segments and
     * in all held segments; unreadable files are skipped.
     */
    fun recentEids(install: String): Set<String> {
        val result = HashSet<String>()
        val pattern = Regex("")
        synchronized(diskLock) {
            val epoch = loadIndex()[install] ?: return result
            val files = epoch.queue.takeLast(2).map { segmentFile(install, it.number, false) } +
                epoch.held.map { segmentFile(install, it.number, held = true) }
            for (file in files) {
                val text = (try { disk.read(file) } catch (e: Throwable) { null })?.decodeToString() ?: continue
                pattern.findAll(text).forEach { result.add(it.groupValues[1]) }
            }
        }
        return result
    }

    /**
     * Takes the first pattern match found in the head of the oldest unsent disk data, then the
     * lowest value among buffered entries of the install; null when neither yields a number.
     */
    fun oldestAt(install: String): Long? {
        var oldest: Long? = null
        synchronized(diskLock) {
            val epoch = loadIndex()[install]
            if (epoch != null) {
                for (segment in epoch.queue) {
                    val offset = if (epoch.hasCursor && segment.number == epoch.cursorSegment) {
                        epoch.cursorOffset
                    } else {
                        // Segments before the cursor are already sent and are not looked at.
                        if (epoch.hasCursor && segment.number < epoch.cursorSegment) continue
                        0L
                    }
                    if (offset >= segment.size) continue
                    val head = try {
                        disk.read(segmentFile(install, segment.number, false), offset, minOf(segment.size - offset, 4096L).toInt())
                    } catch (e: Throwable) { null } ?: continue
                    AT.find(head.decodeToString())?.groupValues?.get(1)?.toLongOrNull()?.let { oldest = it }
                    // The disk search stops at the first segment whose head yields a number.
                    if (oldest != null) break
                }
            }
        }
        synchronized(bufferLock) {
            for (item in buffer) {
                if (item.install != install) continue
                // Only the first 200 bytes of each buffered line are searched.
                val at = AT.find(item.line.decodeToString(0, minOf(item.line.size, 200)))
                    ?.groupValues?.get(1)?.toLongOrNull() ?: continue
                oldest = minOf(oldest ?: at, at)
            }
        }
        return oldest
    }

    /**
     * Returns the whole oldest held segment as one batch of its whole lines; a segment with no
     * whole line is deleted and null returned.
     */
    fun nextHeld(install: String): Batch? = synchronized(diskLock) {
        val epoch = loadIndex()[install] ?: return null
        val segment = epoch.held.firstOrNull() ?: return null
        val data = (try { disk.read(segmentFile(install, segment.number, held = true)) } catch (e: Throwable) { null }) ?: return null
        val lines = splitLines(data).filter { Companion.looksWhole(it) }
        if (lines.isEmpty()) { dropHeld(install, segment.number); return null }
        Batch(install, Part.Held(segment.number), lines, List(lines.size) { Origin.HeldLine }, segment.build)
    }

    /**
     * Accepts the first count lines of a batch as delivered: memory entries are removed from the
     * buffer and disk progress is recorded.
     */
    fun letGo(batch: Batch, count: Int) {
        val n = minOf(count, batch.count)
        if (n <= 0) return
        val head = batch.origins.take(n)
        val memory = head.filterIsInstance<Origin.Memory>().map { it.id }.toSet()
        if (memory.isNotEmpty()) synchronized(bufferLock) { buffer.removeAll { it.id in memory } }
        synchronized(diskLock) {
            when (val part = batch.part) {
                // Only the last disk origin among the accepted lines matters; its end becomes the
                // new cursor.
                Part.Queue -> head.lastOrNull { it is Origin.Disk }?.let { o ->
                    advance(batch.install, (o as Origin.Disk).segment, o.end)
                }
                is Part.Held -> {
                    val file = segmentFile(batch.install, part.number, held = true)
                    val data = try { disk.read(file) } catch (e: Throwable) { null }
                    // The held file is read again and its first n lines dropped; the file is
                    // deleted when nothing remains, otherwise rewritten with the rest.
                    val rest = splitLines(data ?: ByteArray(0)).drop(n)
                    if (rest.isEmpty()) dropHeld(batch.install, part.number) else rewriteHeld(batch.install, part.number, rest)
                }
            }
        }
    }

    /**
     * Returns a batch's memory entries to the buffer as sendable by clearing inFlight; disk
     * origins need nothing, since the cursor did not move.
     */
    fun release(batch: Batch) {
        val memory = batch.origins.filterIsInstance<Origin.Memory>().map { it.id }.toSet()
        if (memory.isEmpty()) return
        synchronized(bufferLock) {
            for (item in buffer) if (item.id in memory) item.inFlight = false
        }
    }

    /**
     * Moves the first count lines of a queue batch into a new held segment. Held batches or a zero
     * count do nothing, and while suspended only the memory entries are released.
     */
    fun hold(batch: Batch, count: Int): Dropped {
        val n = minOf(count, batch.count)
        if (batch.part != Part.Queue || n <= 0) return Dropped()
        var wrote = false
        var dropped = Dropped()
        val suspended = synchronized(diskLock) {
            // Suspension is reported out of the locked block so the batch can be released after
            // diskLock is let go.
            if (isSuspended()) return@synchronized true
            val epoch = loadIndex().getOrPut(batch.install) { Index() }
            try { disk.makeDirectory(File(root, batch.install)) } catch (e: Throwable) {}
            if (ensureAccount(batch.install, epoch)) {
                val data = Companion.joinLines(batch.lines.take(n))
                val number = counter; counter += 1
                // The builds file is written before the held segment; failure of either leaves
                // wrote false and nothing added to the index.
                wrote = writeBuilds(batch.install, epoch, number to batch.build) &&
                    try { disk.replace(segmentFile(batch.install, number, held = true), data); true } catch (e: Throwable) { false }
                if (wrote) {
                    epoch.held.add(Segment(number, data.size.toLong(), batch.build))
                    dropped = enforceCaps()
                }
            }
            false
        }
        // Nothing was written, so the batch's memory entries are simply released.
        if (suspended) { release(batch); return Dropped() }
        // On success the moved lines count as settled, so the cursor advances past them and their
        // memory entries are dropped; on failure they stay sendable.
        if (wrote) letGo(batch, n) else release(batch)
        return dropped
    }

    /**
     * Moves the cursor forward to segment and offset, deletes segments it has fully passed, and
     * writes the cursor file.
     */
    private fun advance(install: String, segment: Long, offset: Long) {
        val epoch = loadIndex()[install] ?: return
        // The cursor never moves backward: a target at or before the current position is ignored.
        if (epoch.hasCursor && (epoch.cursorSegment > segment || (epoch.cursorSegment == segment && epoch.cursorOffset >= offset))) return
        epoch.hasCursor = true; epoch.cursorSegment = segment; epoch.cursorOffset = offset
        val directory = File(root, install)
        for (item in epoch.queue.toList()) {
            // A segment is passed when it comes before the cursor segment, or is the cursor
            // segment and the offset has reached its size.
            if (item.number < segment || (item.number == segment && offset >= item.size)) {
                disk.remove(segmentFile(install, item.number, false))
            }
        }
        epoch.queue.removeAll { it.number < segment || (it.number == segment && offset >= it.size) }
        try {
            // Cursor file content is the 16-digit segment number, a space and the offset; a failed
            // write leaves only the in-memory cursor moved.
            disk.replace(File(directory, "cursor"), (segment.toString().padStart(16, '0') + " " + offset + "\n").toByteArray())
        } catch (e: Throwable) {}
    }

    /**
     * Deletes a held segment file and removes it from the index.
     */
    private fun dropHeld(install: String, number: Long) {
        disk.remove(segmentFile(install, number, held = true))
        loadIndex()[install]?.held?.removeAll { it.number == number }
    }

    /**
     * Rewrites a held segment with the given lines and records its new size in the index.
     */
    private fun rewriteHeld(install: String, number: Long, lines: List<ByteArray>) {
        val data = Companion.joinLines(lines)
        try { disk.replace(segmentFile(install, number, held = true), data) } catch (e: Throwable) {}
        loadIndex()[install]?.held?.find { it.number == number }?.let { it.size = data.size.toLong() }
    }

    /**
     * The first value is queued plus held bytes, not queued alone, so capBytes limits the combined
     * total.
     */
    private fun totalBytes(table: Map<String, Index>): Pair<Long, Long> {
        var queued = 0L
        var held = 0L
        for (epoch in table.values) {
            queued += epoch.queue.sumOf { it.size }
            held += epoch.held.sumOf { it.size }
        }
        return queued + held to held
    }

    /**
     * Counts newline bytes after the cursor offset, or from the start for other segments; a read
     * error counts as 0.
     */
    private fun unsentLines(install: String, segment: Segment, epoch: Index): Int {
        val offset = if (epoch.hasCursor && epoch.cursorSegment == segment.number) epoch.cursorOffset else 0L
        if (offset >= segment.size) return 0
        val data = try {
            disk.read(segmentFile(install, segment.number, false), offset, (segment.size - offset).toInt())
        } catch (e: Throwable) { null } ?: return 0
        return data.count { it == NEWLINE }
    }

    /**
     * True when some queue segment lies after the cursor or extends past its offset.
     */
    private fun hasUnsent(epoch: Index): Boolean {
        val cursorSegment = if (epoch.hasCursor) epoch.cursorSegment else 0L
        val cursorOffset = if (epoch.hasCursor) epoch.cursorOffset else 0L
        return epoch.queue.any { it.number > cursorSegment || (it.number == cursorSegment && it.size > cursorOffset) }
    }

    private fun countHeldLines(install: String, number: Long): Int =
        (try { disk.read(segmentFile(install, number, held = true)) } catch (e: Throwable) { null })
            ?.count { it == NEWLINE } ?: 0

    /**
     * Returns unsent queued lines and held lines for one install, counted by newline bytes.
     */
    fun diskCount(install: String): Pair<Int, Int> = synchronized(diskLock) {
        val epoch = loadIndex()[install] ?: return 0 to 0
        val queued = epoch.queue.sumOf { unsentLines(install, it, epoch) }
        val held = epoch.held.sumOf { segment -> countHeldLines(install, segment.number) }
        queued to held
    }

    /**
     * Both byte totals come from the index sizes, not from the files, and are narrowed to Int.
     */
    val diskBytes: Int get() = synchronized(diskLock) { totalBytes(loadIndex()).first.toInt() }
    val heldBytes: Int get() = synchronized(diskLock) { totalBytes(loadIndex()).second.toInt() }

    /**
     * Enforces the two size caps by deleting whole segments, oldest number first across all
     * installs, and counts the lines lost.
     */
    private fun enforceCaps(): Dropped {
        val dropped = Dropped()
        val table = loadIndex()
        var (queued, held) = totalBytes(table)
        // Held segments are trimmed first. Example: five held segments of 512 KiB total 2.5 MiB;
        // dropping the oldest leaves 2 MiB, which is not over the 2 MiB cap, so the loop stops.
        while (held > limits.heldCapBytes) {
            val row = table.mapNotNull { (install, epoch) -> epoch.held.firstOrNull()?.let { install to it } }
                .minByOrNull { it.second.number } ?: break
            val (install, segment) = row
            dropped.holdCap += countHeldLines(install, segment.number)
            disk.remove(segmentFile(install, segment.number, held = true))
            // removeAt(0) deletes the chosen segment only because held is kept ascending, so its
            // first entry is the one with the lowest number.
            table[install]?.held?.removeAt(0)
            // queued holds the combined total, so a dropped held segment lowers it as well.
            held -= segment.size; queued -= segment.size
        }
        while (queued > limits.capBytes) {
            // Compares the head of every install's held and queue lists and drops whichever has
            // the lowest number, held or not.
            val rows = table.flatMap { (install, epoch) ->
                listOfNotNull(
                    epoch.held.firstOrNull()?.let { Triple(install, it, true) },
                    epoch.queue.firstOrNull()?.let { Triple(install, it, false) },
                )
            }.minByOrNull { it.second.number } ?: break
            val (install, segment, oldestHeld) = rows
            if (oldestHeld) {
                dropped.full += countHeldLines(install, segment.number)
                disk.remove(segmentFile(install, segment.number, held = true))
                table[install]?.held?.removeAt(0)
            } else {
                // Only lines after the cursor are counted as lost from a dropped queue segment.
                table[install]?.let { dropped.full += unsentLines(install, segment, it) }
                disk.remove(segmentFile(install, segment.number, false))
                table[install]?.queue?.removeAt(0)
                table[install]?.tailChecked = true
            }
            queued -= segment.size
        }
        return dropped
    }

    /**
     * Returns the number of torn lines skipped since the last call and resets the count.
     */
    fun takeTorn(): Int = synchronized(bufferLock) {
        val value = tornSeen
        tornSeen = 0
        value
    }

    /**
     * Deletes everything under root and empties memory; returns how many buffered entries were
     * discarded.
     */
    fun eraseAll(): Int {
        val memory = clearMemory()
        synchronized(diskLock) {
            val table = loadIndex()
            // Install directories from the index go first, then any other entry still listed under
            // root.
            for (install in table.keys.toList()) disk.remove(File(root, install))
            // The new index keeps each account with accountOnDisk false, so the next append or
            // hold writes its meta file again.
            for (leftover in disk.list(root)) disk.remove(File(root, leftover))
            // Account bindings survive the wipe.
            index = HashMap<String, Index>().also { fresh ->
                for ((install, epoch) in table) epoch.account?.let { account -> fresh[install] = Index().also { it.account = account } }
            }
        }
        return memory
    }

    companion object {
        private const val NEWLINE: Byte = 10
        private val AT = Regex("")

        /**
         * Linear search from from; returns -1 when the byte does not occur.
         */
        private fun indexOfByte(bytes: ByteArray, from: Int, byte: Byte): Int {
            for (index in from..<bytes.size) if (bytes[index] == byte) return index
            return -1
        }

        /**
         * Parses the builds file into segment number to build, keeping only entries whose build
         * passes AppEventRules.isBuild.
         */
        internal fun readBuilds(data: ByteArray): Map<Long, String> {
            val result = HashMap<Long, String>()
            for (line in data.decodeToString().lines()) {
                val fields = line.trim().split(*charArrayOf())
                if (fields.size != 2) continue
                val number = fields[0].toLongOrNull() ?: continue
                if (AppEventRules.isBuild(fields[1])) result[number] = fields[1]
            }
            return result
        }

        /**
         * Splits on newline bytes, dropping empty lines and keeping a final piece that has no
         * newline.
         */
        private fun splitLines(data: ByteArray): List<ByteArray> {
            val result = ArrayList<ByteArray>()
            var start = 0
            for (index in data.indices) if (data[index] == NEWLINE) {
                if (index > start) result.add(data.copyOfRange(start, index))
                start = index + 1
            }
            if (start < data.size) result.add(data.copyOfRange(start, data.size))
            return result
        }

        /**
         * Ends every line with a newline. Example: lines ab and c give 5 bytes, a b newline c
         * newline.
         */
        private fun joinLines(lines: List<ByteArray>): ByteArray {
            val total = ByteArray(lines.sumOf { it.size + 1 })
            var offset = 0
            for (line in lines) { line.copyInto(total, offset); total[offset + line.size] = NEWLINE; offset += line.size + 1 }
            return total
        }

        // A line is whole when it is a single balanced JSON object: brackets outside
        // strings balance and the outermost object closes on the last byte.
        fun looksWhole(line: ByteArray): Boolean {
            // Cheap rejection of lines that do not start with an opening brace and end with a
            // closing brace.
            if (line.isEmpty() || line.first() != '{'.code.toByte() || line.last() != '}'.code.toByte()) return false
            var closedAt = -1
            var inString = false
            var depth = 0
            var escaped = false
            for (index in line.indices) {
                val byte = line[index]
                // Once the outer object has closed, any further byte fails the line; for example
                // {}{} closes at index 1 and fails on index 2.
                if (closedAt >= 0) return false
                if (inString) {
                    // A backslash inside a string makes the next byte literal, so an escaped quote
                    // does not end the string.
                    if (escaped) {
                        escaped = false
                    } else if (byte == '\\'.code.toByte()) {
                        escaped = true
                    } else if (byte == '"'.code.toByte()) {
                        inString = false
                    }
                } else if (byte == '"'.code.toByte()) {
                    inString = true
                } else if (byte == '{'.code.toByte() || byte == '['.code.toByte()) {
                    depth += 1
                } else if (byte == '}'.code.toByte() || byte == ']'.code.toByte()) {
                    depth -= 1
                    if (depth < 0) return false
                    if (depth == 0) closedAt = index
                }
            }
            // An unterminated string or unbalanced depth also fails, such as a line ending inside
            // quotes.
            return !inString && depth == 0 && closedAt == line.size - 1
        }
    }
}
