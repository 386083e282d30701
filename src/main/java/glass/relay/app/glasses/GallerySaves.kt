package glass.relay.app.glasses

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.core.content.ContextCompat
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.conversation.ChatPicture
import glass.relay.bridge.day.GallerySaved
import glass.relay.bridge.day.PhotoRoll
import java.io.File

/**
 * Copies the app's photos and videos into the system gallery
 * (Pictures/Relay and Movies/Relay).
 *
 * Saving new imports is opt-in and off by default. Where
 * [ChatPicture.needsStorageGrant] says so, the write needs the storage
 * permission, and a missing grant is reported as a refusal.
 */
object GallerySaves {

    /** The result of a [save] call. */
    data class Outcome(
        /** Names of the files that were saved to the gallery. */
        val saved: List<String>,
        /** True when saving was blocked because the storage permission is not granted. */
        val refused: Boolean,
    )

    /**
     * Both flags live in the shared "relay" preferences and default to false; renaming a key drops
     * any stored answer.
     */
    private const val SAVE_NEW_KEY = "photos.saveImports"
    private const val REFUSED_KEY = "photos.galleryRefused"

    private fun prefs(context: Context) =
        context.getSharedPreferences("relay", Context.MODE_PRIVATE)

    /** Whether new imports are saved to the gallery, read from the
     *  preferences on every call. */
    fun savesNew(context: Context): Boolean = prefs(context).getBoolean(SAVE_NEW_KEY, false)

    fun setSavesNew(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(SAVE_NEW_KEY, on).apply()
    }

    /** True when the storage permission is needed, is not granted, and the
     *  user's last answer was a refusal. */
    fun refused(context: Context): Boolean =
        ChatPicture.needsStorageGrant(android.os.Build.VERSION.SDK_INT) &&
            !granted(context) &&
            prefs(context).getBoolean(REFUSED_KEY, false)

    /** Whether the storage permission must be asked for before saving. */
    fun needsAsking(context: Context): Boolean =
        ChatPicture.needsStorageGrant(android.os.Build.VERSION.SDK_INT) && !granted(context)

    /** Records the user's answer to the storage permission request. */
    fun answered(context: Context, granted: Boolean) {
        // Stores the inverse, so a grant clears an earlier refusal.
        prefs(context).edit().putBoolean(REFUSED_KEY, !granted).apply()
    }

    private fun granted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The leading dot keeps the marker out of the album listing in markSaved, so it never records
     * itself.
     */
    private fun File.markerFile() = File(this, ".saved-to-gallery")

    /** Names from [album] already saved to the gallery — empty when none are
     *  recorded or the record cannot be read. */
    fun saved(album: File): Set<String> = try {
        val marker = album.markerFile()
        GallerySaved.read(if (marker.isFile) marker.readText() else null)
    } catch (e: Exception) {
        Diag.swallowed("gallerysaves.read", e)
        emptySet()
    }

    /** Records [names] as saved in [album]'s marker file, keeping only names
     *  of files still in the album.
     *
     *  [Synchronized]: concurrent saves each read, modify and rename the one
     *  marker file, and would otherwise overwrite each other's marks. */
    @Synchronized
    fun markSaved(album: File, names: Collection<String>) {
        // A null listing (album missing or unreadable) leaves the marks untouched. Dot-files,
        // including the marker and its .part scratch file, are not album entries.
        val onDisk = (album.listFiles() ?: return)
            .filter { it.isFile && !it.name.startsWith(".") }.map { it.name }
        // New names are merged with those already recorded, then pruned to names still on disk, so
        // deleted files drop out.
        val kept = GallerySaved.keep(GallerySaved.mark(saved(album), names, onDisk), onDisk)
        try {
            // Written to a scratch file and renamed, so a write interrupted
            // partway leaves the previous marks intact.
            val part = File(album, ".saved-to-gallery.part")
            part.writeText(GallerySaved.write(kept))
            // When the rename fails the previous marker stays as it was and the scratch file is
            // removed.
            if (!part.renameTo(album.markerFile())) part.delete()
        } catch (e: Exception) {
            Diag.swallowed("gallerysaves.mark", e)
        }
    }

    /**
     * Saves each of [files] to the gallery and records the saved names in
     * [album].
     *
     * When the storage permission is still needed nothing is saved, the
     * refusal is recorded and the outcome reports it.
     */
    fun save(context: Context, album: File, files: List<File>): Outcome {
        // An empty call reports the recorded refusal without changing it.
        if (files.isEmpty()) return Outcome(emptyList(), refused(context))
        if (needsAsking(context)) {
            // Nothing can be saved without the grant: record it as refused.
            prefs(context).edit().putBoolean(REFUSED_KEY, true).apply()
            return Outcome(emptyList(), true)
        }
        val done = mutableListOf<String>()
        for (file in files) {
            // A failed file is skipped, not retried; only successes are returned and marked.
            if (one(context, file, isVideo = PhotoRoll.isVideo(file.name))) done += file.name
        }
        // With nothing saved the marker is not rewritten.
        if (done.isNotEmpty()) markSaved(album, done)
        return Outcome(done, false)
    }

    fun one(context: Context, file: File, isVideo: Boolean): Boolean {
        // Before Android 10 there is no RELATIVE_PATH or IS_PENDING, so files are copied straight
        // into the public folders.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return legacy(context, file, isVideo)
        }
        val media = context.contentResolver
        val meta = ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, file.name)
            // "clip.MP4" gives extension "mp4" and its lookup; a name with no dot gives "" and
            // falls back by isVideo.
            put(
                MediaColumns.MIME_TYPE,
                android.webkit.MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(file.name.substringAfterLast('.', "").lowercase())
                    ?: if (isVideo) "video/mp4" else "image/jpeg",
            )
            // Gives Pictures/Relay or Movies/Relay.
            put(
                MediaColumns.RELATIVE_PATH,
                (if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/Relay",
            )
            // Pending while the bytes are written, so the gallery does not
            // show a file that is still being filled.
            put(MediaColumns.IS_PENDING, 1)
        }
        // Videos go to the Video table and everything else to Images, matching the folder chosen
        // above.
        val album = if (isVideo) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // No row means the gallery cannot take this file.
        val uri = try {
            media.insert(album, meta)
        } catch (e: Exception) {
            Diag.swallowed("gallerysaves.insert", e)
            null
        } ?: return false
        try {
            // A null stream becomes an error, so the pending row is deleted below.
            media.openOutputStream(uri)?.use { out ->
                java.io.FileInputStream(file).use { it.copyTo(out) }
            } ?: error("no stream")
            // Bytes are in: now the gallery may see it.
            media.update(uri, ContentValues().apply { put(MediaColumns.IS_PENDING, 0) }, null, null)
            return true
        } catch (e: Exception) {
            Diag.swallowed("gallerysaves.copy", e)
        }
        // Remove the unfinished row; a failure here is ignored.
        try {
            media.delete(uri, null, null)
        } catch (e: Exception) {
        }
        return false
    }

    private fun legacy(context: Context, file: File, isVideo: Boolean): Boolean {
        // Pre-29 writes need WRITE_EXTERNAL_STORAGE.
        if (!granted(context)) return false
        return try {
            val albums = File(
                Environment.getExternalStoragePublicDirectory(
                    if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES,
                ),
                "Relay",
            ).apply { mkdirs() }
            val target = File(albums, file.name)
            // A file of the same name already in the folder is replaced.
            file.copyTo(target, overwrite = true)
            // Tell MediaStore about the new file so the gallery shows it.
            MediaScannerConnection.scanFile(context, arrayOf(target.path), null, null)
            true
        } catch (e: Exception) {
            Diag.swallowed("gallerysaves.legacy", e)
            false
        }
    }
}
