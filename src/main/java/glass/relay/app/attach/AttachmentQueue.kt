package glass.relay.app.attach

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import glass.relay.app.telemetry.Diag
import glass.relay.bridge.attach.Attachment
import glass.relay.bridge.attach.AttachmentBudget
import glass.relay.bridge.attach.AttachmentCaps
import glass.relay.bridge.attach.AttachmentKind
import glass.relay.bridge.attach.AttachmentKinds
import glass.relay.bridge.attach.AttachmentRefusal
import glass.relay.bridge.attach.AttachmentState
import glass.relay.bridge.attach.AttachmentStateFrame
import glass.relay.bridge.attach.AttachmentUpload
import glass.relay.bridge.attach.ChunkSource
import glass.relay.bridge.attach.LinkUpload
import glass.relay.bridge.attach.UploadException
import glass.relay.bridge.attach.UploadFrames
import glass.relay.bridge.meet.MeetCalendarUpload

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * **The mobile side of sending a file: pick, stage, show, send.**
 *
 * A pick lands here, is copied into app storage, and from then on is a card the person can see and
 * dismiss. When they press **Send**, each file goes across the link in 128 KiB pieces with a checksum.
 * The states of the sends are written to disk at every change, so they survive the process.
 */
class AttachmentQueue(
    private val context: Context,
    private val scope: CoroutineScope,
    private val folder: File = File(context.filesDir, "attachments"),
) {

    /** What the screen draws from. */
    data class State(
        val pending: List<Pending> = emptyList(),
        val uploads: Map<String, AttachmentUpload> = emptyMap(),
        /** The last refusal, kept until it is cleared. */
        val limit: AttachmentRefusal? = null,
        /** Sends that reached `kept`. */
        val landed: Int = 0,
        /** A line handed over to the compose box, taken once. */
        val handedOver: HandOver? = null,
    )

    /** A pick with everything it came with. The companions are what was rendered out of it. */
    data class Pending(val attachment: Attachment, val companions: List<Attachment>) {
        val id get() = attachment.id
    }

    /**
     * A message for the box, stamped.
     *
     * The stamp lets the same text handed over twice count as two handing-overs.
     */
    data class HandOver(val line: String?, val serial: Long)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private val lock = Any()
    private val known = mutableMapOf<String, Attachment>()

    /** companion id -> the pick it came from, sent along as its parent. */
    private val parents = mutableMapOf<String, String>()

    /** Ids with a send running, so one file is never sent twice at once. */
    private val running = mutableSetOf<String>()

    /** Counts the handing-overs, for their stamps. */
    private var handOvers = 0L

    /**
     * Sends one request frame over the link and returns the reply: the frame type, its body and how
     * long to wait. Null while there is no link.
     */
    var request:
        (
            suspend (
                type: String,
                body: JSONObject,
                waitMs: Long,
            ) -> JSONObject?
        )? = null

    /**
     * This block runs before the properties declared further down, such as random and
     * pdfPageCount, are initialised. Nothing called from here may mint an id or read a PDF.
     */
    init {
        folder.mkdirs()
        readStates()
    }

    // — The pick

    /** Whether another file may be picked, by the number of picks already staged. */
    fun mayPick(): Boolean = AttachmentCaps.room(state.value.pending.size) > 0

    /** Acknowledges a refusal that has been read. */
    fun clearLimit() =
        update { it.copy(limit = null) }

    /** Hands a line over to the compose box, with a new stamp. */
    fun handOver(line: String?) {
        // The counter is bumped inside update, under lock, so every stamp is unique even when the
        // lines are equal.
        update { it.copy(handedOver = HandOver(line, ++handOvers)) }
    }

    /** Takes a handing-over exactly once, so the same message is not put back in the box again. */
    fun takeHandedOver(): HandOver? = synchronized(lock) {
        // The read and the clear happen under the lock, so two callers cannot both take the same
        // handing-over.
        _state.value.handedOver?.also { _state.value = _state.value.copy(handedOver = null) }
    }

    /**
     * Stages one photo, shrunk on the spot.
     *
     * Returns false when the file cannot be read, so the control can say which thing was not picked.
     */
    fun addPhoto(uri: Uri, suggested: String = ""): Boolean {
        val raw = read(uri) ?: return fail(AttachmentRefusal.CouldNotOpen)
        return addPhoto(raw, suggested)
    }

    fun addPhoto(raw: ByteArray, suggested: String): Boolean {
        // Oversized raw bytes are refused before any decoding.
        if (!AttachmentCaps.fits(raw.size.toLong())) return fail(AttachmentRefusal.CouldNotOpen)
        val fitted = fit(raw) ?: return fail(AttachmentRefusal.CouldNotOpen)
        val id = mintId()
        val base = suggested.ifEmpty { "Photo.${fitted.ext}" }
        // A photo re-encoded as JPEG gets a .jpg name.
        val name = Attachment.safeName(if (fitted.ext == "jpg") jpgName(base) else base)
        if (!write(fitted.data, "$id.${fitted.ext}")) return fail(AttachmentRefusal.CouldNotOpen)
        writeThumbnail(fitted.image, id)

        val photo = Attachment(
            id = id, kind = AttachmentKind.Photo, name = name, mime = fitted.mime,
            bytes = fitted.data.size.toLong(),
            width = fitted.width, height = fitted.height,
        )
        // The bitmap is recycled only after the thumbnail has been drawn from it.
        fitted.image.recycle()
        return admit(Pending(photo, emptyList()))
    }

    /**
     * Stages a picked file. Images go to [addPhoto]; everything else, video included, is copied whole.
     */
    fun addFile(uri: Uri): Boolean {
        val resolver = context.contentResolver
        val sourceName = displayName(uri)
        val mime = AttachmentKinds.resolve(resolver.getType(uri), sourceName)
            ?: return fail(AttachmentRefusal.BadKind)

        if (AttachmentKinds.isImage(mime)) return addPhoto(uri, sourceName)

        val id = mintId()
        val ext = extensionOf(sourceName) ?: AttachmentKinds.extension(mime)
        val file = File(folder, "$id.$ext")
        // The size checked is the copy's, not what the content provider reports.
        val bytes = try {
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { out -> input.copyTo(out, 64 * 1024) }
            }
        } catch (e: Exception) {
            Diag.w(TAG, "could not copy a pick: ${e.javaClass.simpleName}")
            file.delete()
            return fail(AttachmentRefusal.CouldNotOpen)
        }
        // bytes is null when the resolver gave no stream. The size checked is the written file's
        // length.
        if (bytes == null || !AttachmentCaps.fits(file.length())) {
            file.delete()
            return fail(AttachmentRefusal.CouldNotOpen)
        }

        val name = Attachment.safeName(sourceName.ifEmpty {
            "${if (AttachmentKinds.isVideo(mime)) "Video" else "File"}.${AttachmentKinds.extension(mime)}"
        })
        val file2 = Attachment(id, AttachmentKind.File, name, mime, file.length())

        // A PDF also travels as its rendered pages, each its own attachment.
        var pages = emptyList<Attachment>()
        // This is reset first, so a file that is not a PDF, or a stale count from an earlier pick,
        // is never taken as too long.
        val tooLong = synchronized(pdfLock) {
            pdfPageCount = 0
            if (AttachmentKinds.isPdf(mime)) pages = readPdf(file, file2)
            // A PDF with more pages than were rendered is still staged, with a refusal saying so.
            pdfPageCount > 8
        }
        if (AttachmentKinds.isVideo(mime)) writeVideoThumbnail(file, id)
        return admit(Pending(file2, pages), if (tooLong) AttachmentRefusal.TooManyPages else null)
    }

    /** The page count of the PDF last read, zero when it could not be read. */
    @Volatile
    private var pdfPageCount: Int = 0

    /** Held while pdfPageCount is reset, set and read, so two PDFs read at once keep their own counts. */
    private val pdfLock = Any()

    /** Dismisses a pick before it went. Everything it owned goes with it. */
    fun remove(id: String) {
        synchronized(lock) {
            // An id that is not staged, including one already committed, is ignored.
            val pending = _state.value.pending.firstOrNull { it.id == id } ?: return
            val all = listOf(pending.attachment) + pending.companions
            for (a in all) {
                known.remove(a.id)
                parents.remove(a.id)
                originalFile(a.id)?.delete()
                thumbnailFile(a.id).delete()
            }
            val current = _state.value
            _state.value = current.copy(
                pending = current.pending.filterNot { it.id == id },
                uploads = current.uploads - all.map { it.id },
                limit = null,
            )
        }
    }

    /**
     * Sends what is staged.
     *
     * Returns the picks that were sent, without their companions.
     */
    fun commit(): List<Attachment> {
        val taken: List<Pending>
        synchronized(lock) {
            val all = _state.value.pending
            if (all.isEmpty()) return emptyList()
            taken = all

            var uploads = _state.value.uploads
            for (p in taken) {
                // Parents are recorded before any send starts, because startUpload reads them to
                // name a companion's parent in its declaration.
                for (c in p.companions) parents[c.id] = p.id
                for (a in listOf(p.attachment) + p.companions) {
                    uploads = uploads + (a.id to AttachmentUpload(
                        state = AttachmentState.Sending,
                        total = LinkUpload.chunkCount(a.bytes),
                    ))
                }
            }
            // Pending empties and limit clears in the same state change that marks every file
            // Sending.
            _state.value = _state.value.copy(pending = emptyList(), uploads = uploads, limit = null)
        }
        // Written outside the lock, since writeStates takes its own snapshot under it.
        writeStates()

        for (p in taken) {
            for (a in listOf(p.attachment) + p.companions) startUpload(a)
        }
        return taken.map { it.attachment }
    }

    /** Tries a failed file again, when its refusal allows a retry. */
    fun retry(id: String) {
        val a = synchronized(lock) {
            val cur = _state.value.uploads[id]
            // A file is sent again only when its card is Failed, its refusal allows a retry, and
            // its attachment is still known.
            if (cur == null || cur.state != AttachmentState.Failed) return
            if (cur.refusal?.isRetryable != true) return
            val a = known[id] ?: return
            setUpload(id, AttachmentUpload(AttachmentState.Sending, total = LinkUpload.chunkCount(a.bytes)))
            a
        }
        startUpload(a)
    }

    /** Calls [then] once the given files and their companions are no longer sending. */
    fun sealed(ids: List<String>, then: () -> Unit) {
        val all = synchronized(lock) {
            // Companions are looked up now. Ones recorded after this call are not waited for.
            ids + parents.filterValues { it in ids }.keys
        }
        scope.launch {
            // StateFlow hands over its current value first, so when nothing is sending, then runs
            // at once. An id with no card counts as not sending.
            state.first { s -> all.none { s.uploads[it]?.state == AttachmentState.Sending } }
            then()
        }
    }

    // — The sending

    /**
     * Applies one receipt from the brain onto this file's card.
     *
     * Events for a file this phone does not track, or that change nothing, are ignored.
     */
    fun apply(frame: AttachmentStateFrame) {
        synchronized(lock) {
            val cur = _state.value.uploads[frame.id] ?: return
            val next = cur.advance(frame.state)
            // A frame that leaves the card unchanged causes no write to disk.
            if (next == cur) return
            setUpload(frame.id, next)
        }
        writeStates()
    }

    private fun startUpload(a: Attachment) {
        // The id stays in running until finished or markFailed removes it. A second commit or
        // retry for the same file while it is sending stops here.
        synchronized(lock) { if (!running.add(a.id)) return }
        scope.launch {
            val ask = request
            val src = originalFile(a.id)
            // With no link the send is marked failed rather than waited on, and markFailed also
            // clears running.
            if (ask == null) { markFailed(a.id, AttachmentRefusal.SendFailed); return@launch }
            if (src == null) { markFailed(a.id, AttachmentRefusal.CouldNotOpen); return@launch }

            try {
                val chunks = ChunkSource.OfFile(src)
                val sha = LinkUpload.sha256Hex(chunks)
                val parent = synchronized(lock) { parents[a.id] }

                // The parent is null for a pick and names the pick for each of its companions.
                val declare = a.declarePayload(sha, 128 * 1024, parent)
                val total = LinkUpload.chunkCount(a.bytes)
                val link = LinkUpload(UploadFrames.ATTACH, ask)
                link.send(a.id, chunks, declare) progress@{ sent, _ ->
                    // Progress arrives in bytes; the card counts chunks, and only while sending.
                    val done = (sent / (128 * 1024)).toInt() + if (sent % (128 * 1024) > 0) 1 else 0
                    synchronized(lock) {
                        val cur = _state.value.uploads[a.id] ?: return@progress
                        if (cur.state == AttachmentState.Sending) {
                            setUpload(a.id, cur.copy(acked = done, total = total))
                        }
                    }
                }

                synchronized(lock) {
                    running.remove(a.id)
                    // If the card was removed during the send, it is recreated, advanced to Kept,
                    // and counted in landed.
                    val cur = _state.value.uploads[a.id] ?: AttachmentUpload(AttachmentState.Sending)
                    setUpload(a.id, cur.advance(AttachmentState.Kept))
                    _state.value = _state.value.copy(landed = _state.value.landed + 1)
                }
                writeStates()
            } catch (e: UploadException) {
                Diag.i(TAG, "attach ${a.id}: ${e.code}")
                markFailed(a.id, e.refusal)
            } catch (e: Exception) {
                Diag.w(TAG, "attach ${a.id}: ${e.javaClass.simpleName}")
                markFailed(a.id, AttachmentRefusal.SendFailed)
            }
        }
    }

    // — Sending a chapter's file

    /** The verdict on a chapter's file. */
    sealed class ChapterUpload {
        /** It was sent, under this id. */
        data class Sealed(val id: String) : ChapterUpload()
        /** It did not go, for this reason. */
        data class Refused(val refusal: AttachmentRefusal) : ChapterUpload()
    }

    /**
     * Keeps a copy of a file and sends it at once, followed by the pages of a PDF.
     */
    suspend fun uploadNow(
        data: ByteArray,
        name: String,
        shape: MeetCalendarUpload.Shape,
        progress: (Long, Long) -> Unit,
    ): ChapterUpload = withContext(Dispatchers.IO) {
        val ask = request
            ?: return@withContext ChapterUpload.Refused(AttachmentRefusal.SendFailed)

        val id = mintId()
        var a: Attachment
        var companions = emptyList<Attachment>()
        if (shape.kind == AttachmentKind.Photo) {
            val fitted = fit(data)
                ?: return@withContext ChapterUpload.Refused(AttachmentRefusal.CouldNotOpen)
            if (!write(fitted.data, "$id.${fitted.ext}")) {
                fitted.image.recycle()
                return@withContext ChapterUpload.Refused(AttachmentRefusal.CouldNotOpen)
            }
            writeThumbnail(fitted.image, id)
            val base = name.ifEmpty { "Photo.${fitted.ext}" }
            a = Attachment(
                id, AttachmentKind.Photo,
                Attachment.safeName(if (fitted.ext == "jpg") jpgName(base) else base),
                fitted.mime, fitted.data.size.toLong(),
                width = fitted.width, height = fitted.height,
            )
            fitted.image.recycle()
        } else {
            val ext = extensionOf(name)
                ?: if (shape.mime == "text/calendar") "ics" else AttachmentKinds.extension(shape.mime)
            if (!write(data, "$id.$ext")) {
                return@withContext ChapterUpload.Refused(AttachmentRefusal.CouldNotOpen)
            }
            a = Attachment(
                id, AttachmentKind.File,
                Attachment.safeName(name.ifEmpty { "File.$ext" }),
                shape.mime, data.size.toLong(),
            )
            // A PDF's pages go after it as companions; no page limit is applied on this path.
            if (AttachmentKinds.isPdf(shape.mime)) {
                originalFile(id)?.let { synchronized(pdfLock) { companions = readPdf(it, a) } }
            }
        }

        synchronized(lock) {
            known[a.id] = a
            running.add(a.id)
            setUpload(a.id, AttachmentUpload(AttachmentState.Sending, total = LinkUpload.chunkCount(a.bytes)))
            for (c in companions) {
                known[c.id] = c
                parents[c.id] = a.id
                setUpload(c.id, AttachmentUpload(AttachmentState.Sending, total = LinkUpload.chunkCount(c.bytes)))
            }
        }
        writeStates()

        try {
            val total = LinkUpload.chunkCount(a.bytes)
            // Updates the card in chunks, then passes the bytes on to the caller.
            val p: (Long, Long) -> Unit = { sent, size ->
                val done = (sent / (128 * 1024)).toInt() + if (sent % (128 * 1024) > 0) 1 else 0
                synchronized(lock) {
                    val cur = _state.value.uploads[a.id]
                    if (cur != null && cur.state == AttachmentState.Sending) {
                        setUpload(a.id, cur.copy(acked = done, total = total))
                    }
                }
                progress(sent, size)
            }

            val root = push(a, null, ask, p)
            finished(a.id)
            // Each companion is its own send, naming the file as its parent; one failing does not stop the rest.
            for (c in companions) {
                // Companions are sent without reporting progress to the caller.
                try { push(c, a.id, ask) { _, _ -> }; finished(c.id) }
                catch (e: UploadException) { markFailed(c.id, e.refusal) }
                catch (e: Exception) { markFailed(c.id, AttachmentRefusal.SendFailed) }
            }
            trim()
            ChapterUpload.Sealed(root)
        } catch (e: Exception) {
            val refusal = (e as? UploadException)?.refusal ?: AttachmentRefusal.SendFailed
            val code = (e as? UploadException)?.code ?: e.javaClass.simpleName
            Diag.i(TAG, "a chapter's file did not go: $code")
            markFailed(a.id, refusal)
            // A failure of the root marks every companion failed too, including those not yet
            // tried.
            for (c in companions) markFailed(c.id, refusal)
            ChapterUpload.Refused(refusal)
        }
    }

    /** Sends one attachment across the link, naming its parent, and returns what the link answered. */
    private suspend fun push(
        a: Attachment, parent: String?,
        ask: suspend (String, JSONObject, Long) -> JSONObject?,
        progress: (Long, Long) -> Unit,
    ): String {
        val chunks = ChunkSource.OfFile(originalFile(a.id)
            ?: throw UploadException("not_sent", "no copy on this phone"))
        // The checksum covers the whole copy and is computed before any chunk is sent.
        val dest = a.declarePayload(LinkUpload.sha256Hex(chunks), 128 * 1024, parent)
        return LinkUpload(UploadFrames.ATTACH, ask).send(a.id, chunks, dest, progress)
    }

    private fun finished(id: String) {
        synchronized(lock) {
            running.remove(id)
            val cur = _state.value.uploads[id] ?: AttachmentUpload(AttachmentState.Sending)
            setUpload(id, cur.advance(AttachmentState.Kept))
        }
        writeStates()
    }

    private fun markFailed(id: String, refusal: AttachmentRefusal?) {
        synchronized(lock) {
            running.remove(id)
            val cur = _state.value.uploads[id] ?: AttachmentUpload()
            setUpload(id, cur.copy(state = AttachmentState.Failed, refusal = refusal))
        }
        writeStates()
    }

    // — Files on disk

    /** The copy of an attachment kept on this phone, or null when it no longer is. */
    fun originalFile(id: String): File? {
        // Any file named "$id." followed by anything other than the thumbnail ending is the copy.
        // Null when the folder cannot be listed or nothing matches.
        return folder.listFiles { f ->
            f.name.startsWith("$id.") && !f.name.endsWith(THUMB)
        }?.firstOrNull()
    }

    fun thumbnailFile(id: String): File = File(folder, "$id$THUMB")

    /** The small picture for the card, or null where there is none. */
    fun thumbnail(id: String): Bitmap? {
        val f = thumbnailFile(id)
        // Decoded from disk on every call, and null when no thumbnail was written.
        return if (f.exists()) BitmapFactory.decodeFile(f.path) else null
    }

    /** The attachment known by this id, if any. */
    fun attachment(id: String): Attachment? = synchronized(lock) { known[id] }

    // — Internals

    /**
     * Stages a prepared pick, companions included, or refuses it when there is no room.
     *
     * [limit] is shown alongside a pick that was staged anyway.
     */
    private fun admit(item: Pending, limit: AttachmentRefusal? = null): Boolean {
        synchronized(lock) {
            // Checked again under the lock, since mayPick may have answered before another pick
            // was staged.
            if (AttachmentCaps.room(_state.value.pending.size) <= 0) return false
            val all = listOf(item.attachment) + item.companions
            for (a in all) known[a.id] = a
            val uploads = _state.value.uploads + all.associate {
                it.id to AttachmentUpload(AttachmentState.Picked)
            }
            _state.value = _state.value.copy(pending = _state.value.pending + item, uploads = uploads, limit = limit)
        }
        // Trim runs after the lock is released, and it spares everything now staged, this pick
        // included.
        trim()
        return true
    }

    /** Says why a pick was not staged. */
    private fun fail(refusal: AttachmentRefusal): Boolean {
        update { it.copy(limit = refusal) }
        return false
    }

    private fun update(f: (State) -> State) {
        synchronized(lock) { _state.value = f(_state.value) }
    }

    /**
     * This is not locked itself. Every caller holds lock, because it reads the state and writes it
     * back, and two unlocked calls could drop each other's change.
     */
    private fun setUpload(id: String, upload: AttachmentUpload) {
        _state.value = _state.value.copy(uploads = _state.value.uploads + (id to upload))
    }

    private fun mintId(): String {
        // The salt bytes come from SecureRandom, and the time is the wall clock in milliseconds.
        val salt = Attachment.salt { n -> ByteArray(n).also(random::nextBytes) }
        return Attachment.mintId(System.currentTimeMillis(), salt)
    }

    private val random = SecureRandom()

    private fun read(uri: Uri): ByteArray? = try {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: Exception) {
        Diag.w(TAG, "could not read a pick: ${e.javaClass.simpleName}")
        null
    }

    private fun displayName(uri: Uri): String {
        // File URIs have no provider to ask, so the last path segment is the name. Any failure
        // gives "".
        if (uri.scheme == "file") return uri.lastPathSegment ?: ""
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }
                .orEmpty()
        } catch (_: Exception) { "" }
    }

    /**
     * For example, "Report.PDF" gives "pdf" and "a.tar.gz" gives "gz". A name with no dot, or an
     * ending over five characters or with symbols, gives null.
     */
    private fun extensionOf(name: String): String? =
        name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            .takeIf { it.isNotEmpty() && it.length <= 5 && it.all(Char::isLetterOrDigit) }

    private fun jpgName(name: String): String {
        // For example, "IMG.heic" becomes "IMG.jpg". ".hidden" has its dot at 0, so it becomes
        // ".hidden.jpg". A name with no dot just gains ".jpg".
        val i = name.lastIndexOf('.')
        return (if (i > 0) name.substring(0, i) else name) + ".jpg"
    }

    private fun write(data: ByteArray, fileName: String): Boolean = try {
        File(folder, fileName).writeBytes(data); true
    } catch (_: Exception) { false }

    // — Shrinking a photo

    private class Fitted(
        val data: ByteArray, val mime: String, val ext: String,
        val width: Int, val height: Int, val image: Bitmap,
    )

    private fun fit(raw: ByteArray): Fitted? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        /**
         * With inJustDecodeBounds only the size is read. A zero or negative size means
         * BitmapFactory cannot decode these bytes.
         */
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Decode with the largest power-of-two sample that keeps the longest side at or above the
        // first ladder rung.
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        /**
         * For example, with a first rung of 1600 and a 4000-pixel side, sample 2 gives 2000 ≥ 1600
         * and sample 4 gives 1000 < 1600, so the sample stays 2.
         */
        while (longest / (sample * 2) >= AttachmentBudget.LADDER.first().side) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(
            raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        val oriented = upright(decoded, raw)

        // A PNG of at most 1 MiB that needed no shrinking is kept as it is.
        if (AttachmentBudget.isPng(raw) && raw.size <= 1024 * 1024 && sample == 1) {
            // The raw bytes go out unchanged. Anything larger, or decoded with a sample above 1,
            // is re-encoded as JPEG.
            return Fitted(raw, "image/png", "png", oriented.width, oriented.height, oriented)
        }

        var dims = oriented.width to oriented.height
        val jpeg = AttachmentBudget.firstFitting { rung ->
            val (w, h) = AttachmentBudget.scale(oriented.width, oriented.height, rung.side)
            val shrunk = if (w == oriented.width && h == oriented.height) oriented
                else Bitmap.createScaledBitmap(oriented, w, h, true)
            val out = ByteArrayOutputStream()
            val flattened = if (shrunk.hasAlpha()) flatten(shrunk) else shrunk
            flattened.compress(Bitmap.CompressFormat.JPEG, (rung.quality * 100).toInt(), out)
            // Only the intermediates are recycled. The oriented bitmap is returned in Fitted, and
            // the caller recycles it after drawing the thumbnail.
            if (flattened !== shrunk) flattened.recycle()
            if (shrunk !== oriented) shrunk.recycle()
            // dims is overwritten on every try, so it holds the size of the last rung that was
            // encoded.
            dims = w to h
            out.toByteArray()
        } ?: return null
        return Fitted(jpeg, "image/jpeg", "jpg", dims.first, dims.second, oriented)
    }

    /** JPEG has no transparency, so transparent pixels are put on white. */
    private fun flatten(bitmap: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            drawColor(Color.WHITE)
            drawBitmap(bitmap, 0f, 0f, null)
        }
        return out
    }

    /** Turns a photo upright by the orientation in its EXIF metadata. */
    private fun upright(bitmap: Bitmap, raw: ByteArray): Bitmap {
        val orientation = try {
            ExifInterface(raw.inputStream()).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (_: Exception) { ExifInterface.ORIENTATION_NORMAL }
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val turned = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true,
        )
        // createBitmap may hand back the same bitmap, so the input is recycled only when a new one
        // was made.
        if (turned !== bitmap) bitmap.recycle()
        return turned
    }

    private fun writeThumbnail(image: Bitmap, id: String) {
        val (w, h) = AttachmentBudget.scale(image.width, image.height, THUMBNAIL_SIDE)
        val small = Bitmap.createScaledBitmap(image, w, h, true)
        try {
            thumbnailFile(id).outputStream().use { small.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        } catch (_: Exception) { /* no thumbnail then */ }
        // createScaledBitmap returns the input itself when the size is unchanged, and that one
        // belongs to the caller.
        if (small !== image) small.recycle()
    }

    /** A video's thumbnail is one of its frames. */
    private fun writeVideoThumbnail(file: File, id: String) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            // A null frame leaves the file without a thumbnail.
            val frame = retriever.frameAtTime ?: return
            writeThumbnail(frame, id)
            frame.recycle()
        } catch (_: Exception) { /* no frame, no thumbnail */ } finally {
            // Released even when setDataSource or the frame grab throws.
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    /** Renders a PDF's pages as photographs, at most eight of them. */
    private fun readPdf(file: File, parent: Attachment): List<Attachment> {
        val pages = mutableListOf<Attachment>()
        try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    // The full count is kept, so the caller can tell when pages were left out.
                    pdfPageCount = renderer.pageCount
                    // Only the first eight pages are rendered. A 20-page PDF yields 8 companions
                    // and leaves pdfPageCount at 20.
                    val count = minOf(renderer.pageCount, 8)
                    for (i in 0 until count) {
                        renderer.openPage(i).use { pdfPage ->
                            // Rendered at twice the page size, bounded to 1600 on the longest side.
                            val (w, h) = AttachmentBudget.scale(
                                pdfPage.width * 2, pdfPage.height * 2,
                                1600,
                            )
                            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                            // The bitmap starts fully transparent and JPEG keeps no transparency,
                            // so the page is drawn on white.
                            bitmap.eraseColor(Color.WHITE)
                            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            val out = ByteArrayOutputStream()
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                            // The first page doubles as the PDF's own thumbnail.
                            if (i == 0) writeThumbnail(bitmap, parent.id)
                            bitmap.recycle()

                            val id = mintId()
                            val data = out.toByteArray()
                            // A page whose copy cannot be written is left out, so the page numbers
                            // in the names can skip.
                            if (write(data, "$id.jpg")) {
                                pages += Attachment(
                                    id, AttachmentKind.Photo,
                                    Attachment.safeName("${parent.name} page ${i + 1}.jpg"),
                                    "image/jpeg", out.size().toLong(), width = w, height = h,
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The document itself is still staged; only its pages are missing.
            Diag.w(TAG, "could not read a PDF: ${e.javaClass.simpleName}")
            // Pages rendered before the failure are still returned. The zero keeps a partial read
            // from counting as too long.
            pdfPageCount = 0
        }
        return pages
    }

    /**
     * Keeps the folder under [DISK_CAP] by deleting the oldest copies first.
     *
     * What is still staged is never deleted.
     */
    private fun trim() {
        // Only names starting with att_ are counted or deleted. Thumbnails and the states file
        // never are.
        val files = folder.listFiles { f ->
            f.isFile && f.name.startsWith("att_") && !f.name.endsWith(THUMB)
        } ?: return
        val keeping = synchronized(lock) {
            val s = _state.value
            (s.pending.flatMap { listOf(it.attachment) + it.companions }.map { it.id } +
                running + s.uploads.filterValues {
                    it.state == AttachmentState.Sending ||
                        (it.state == AttachmentState.Failed && it.refusal?.isRetryable == true)
                }.keys).toSet()
        }

        // DISK_CAP is 200 × 1024 × 1024 = 209,715,200 bytes. Deletion goes oldest first by
        // modified time and stops as soon as the total is at or under the cap.
        var used = files.sumOf { it.length() }
        for (f in files.sortedBy { it.lastModified() }) {
            if (used <= DISK_CAP) return
            // The id is the name up to its first dot, matching the "$id.ext" names written here.
            val id = f.name.substringBefore('.')
            if (id in keeping) continue
            used -= f.length()
            f.delete()
        }
    }

    // — State that survives death

    private fun readStates() {
        val file = File(folder, STATES)
        // A missing or unreadable file leaves the state empty.
        val root = try { JSONObject(file.readText()) } catch (_: Exception) { return }

        val uploads = mutableMapOf<String, AttachmentUpload>()
        root.optJSONObject("uploads")?.let { all ->
            for (id in all.keys()) {
                var upload = AttachmentUpload.fromJson(all.optJSONObject(id)) ?: continue
                when (upload.state) {
                    // A send cut off by the process dying is failed, so it can be retried.
                    AttachmentState.Sending ->
                        upload = upload.copy(state = AttachmentState.Failed, refusal = AttachmentRefusal.SendFailed)
                    // Picked files were never sent and are not restored.
                    AttachmentState.Picked -> continue
                    else -> Unit
                }
                uploads[id] = upload
            }
        }

        root.optJSONObject("known")?.let { all ->
            for (id in all.keys()) {
                val a = Attachment.fromJson(all.optJSONObject(id)) ?: continue
                known[id] = a
            }
        }
        root.optJSONObject("parents")?.let { all ->
            for (id in all.keys()) parents[id] = all.optString(id)
        }

        // Staged picks are not kept across launches.
        _state.value = State(uploads = uploads)
    }

    private val statesLock = Any()

    private fun writeStates() {
        synchronized(statesLock) { writeStatesLocked() }
    }

    private fun writeStatesLocked() {
        val snapshot = synchronized(lock) {
            // Picked entries are never written. Of the rest, only the last 500 in the map's order
            // are kept, and known and parents only for those ids.
            val uploads = _state.value.uploads
                .filterValues { it.state != AttachmentState.Picked }
                .entries.toList().takeLast(MAX_REMEMBERED).associate { it.key to it.value }

            JSONObject().apply {
                put("uploads", JSONObject().apply {
                    for ((id, u) in uploads) put(id, u.toJson())
                })
                put("known", JSONObject().apply {
                    for ((id, a) in known) if (id in uploads) put(id, a.toJson())
                })
                put("parents", JSONObject().apply {
                    for ((id, p) in parents) if (id in uploads) put(id, p)
                })
            }.toString()
        }
        try {
            // The snapshot goes to a side file that is then renamed over the old one, so a reader
            // finds a whole file, old or new.
            val tmp = File(folder, "$STATES.tmp")
            tmp.writeText(snapshot)
            tmp.renameTo(File(folder, STATES))
        } catch (_: Exception) { /* the next write replaces this one, whole */ }
    }

    companion object {
        private const val TAG = "RelayAttach"
        const val THUMBNAIL_SIDE = 240
        private const val THUMB = ".thumb.jpg"
        private const val STATES = "uploads.json"

        /** How many bytes of copies the folder may hold before the oldest are deleted. */
        const val DISK_CAP: Long = 200L * 1024 * 1024

        /** How many receipts are kept between launches before the oldest is forgotten. */
        private const val MAX_REMEMBERED = 500
    }
}
