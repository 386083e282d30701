/*
 * Copies a picture from the conversation into the Pictures/Relay gallery folder, or hands it to a
 * system share sheet. save picks the MediaStore route on Android 10 and later and a direct file
 * copy behind a storage-permission check before that, and turns any thrown exception into Failed.
 * share copies the file into a cache folder on the IO dispatcher, then builds a send intent that
 * grants read access and shows a chooser.
 */
package glass.relay.app.ui

import android.Manifest
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.Presenters
import glass.relay.bridge.conversation.ChatPicture
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ChatPictureStore {
    private const val TAG = "RelayPhotos"

    fun save(
        context: Context,
        picture: ChatPictureFile,
    ): ChatPicture.Saved =
        try {
            // RELATIVE_PATH and IS_PENDING exist only from Android Q, so older versions write to
            // the folder path directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveThroughMediaStore(context, picture)
            } else {
                saveToPictures(context, picture)
            }
        } catch (error: Exception) {
            Diag.w(TAG, "the gallery would not take a picture from the conversation: ${error.javaClass.simpleName}")
            ChatPicture.Saved.Failed
        }

    private fun saveThroughMediaStore(
        context: Context,
        picture: ChatPictureFile,
    ): ChatPicture.Saved {
        val resolver = context.contentResolver
        // The entry stays pending (hidden) until the bytes are written.
        val values =
            ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, picture.name)
                put(MediaStore.Images.Media.MIME_TYPE, picture.mime)
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Relay")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        // A null URI means the provider refused the entry; nothing was written, so Failed is
        // returned without cleanup.
        val uri =
            resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                ?: return ChatPicture.Saved.Failed
        try {
            (resolver.openOutputStream(uri) ?: throw IllegalStateException("no stream")).use { out ->
                picture.file.inputStream().use { input -> input.copyTo(out) }
            }
            // Reached only after both streams have closed, so the entry is published with its full
            // bytes.
            val ready = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
            resolver.update(uri, ready, null, null)
            Diag.i(TAG, "saved a picture from the conversation")
            return ChatPicture.Saved.Ok
        } catch (error: Exception) {
            // Drop the half-written entry before passing the failure on.
            try {
                // A failing delete is swallowed so that the original copy error is the one
                // rethrown and turned into Failed by save.
                resolver.delete(uri, null, null)
            } catch (keep: Exception) {
            }
            throw error
        }
    }

    private fun saveToPictures(
        context: Context,
        picture: ChatPictureFile,
    ): ChatPicture.Saved {
        // A missing write permission yields Refused rather than Failed, so callers can tell a
        // denial from an error.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return ChatPicture.Saved.Refused
        }
        @Suppress("DEPRECATION")
        val folder = File(Environment.getExternalStorageDirectory(), "Pictures/Relay")
        folder.mkdirs()
        // Example: "cat.png" gives stem "cat" and ext "png"; a name with no dot keeps the whole
        // name as stem and gets ext "jpg".
        val stem = picture.name.substringBeforeLast('.')
        val ext = picture.name.substringAfterLast('.', "jpg")
        var target = File(folder, picture.name)
        var count = 2
        // Numbering starts at 2, so an existing cat.png leads to cat-2.png, then cat-3.png, and no
        // gallery file is overwritten.
        while (target.exists()) {
            target = File(folder, "$stem-$count.$ext")
            count += 1
        }
        picture.file.copyTo(target, overwrite = false)
        // Registers the new file with the media index so gallery apps can list it; the scan
        // callback is null.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(picture.mime), null)
        Diag.i(TAG, "saved a picture from the conversation")
        return ChatPicture.Saved.Ok
    }

    /**
     * Copy failures are logged and end the call quietly; failures while launching the chooser are
     * swallowed.
     */
    suspend fun share(
        context: Context,
        picture: ChatPictureFile,
    ) {
        val shared =
            withContext(Dispatchers.IO) {
                try {
                    val dir = File(context.cacheDir, "chat-share")
                    dir.mkdirs()
                    // Clears earlier shared copies so the folder holds only the picture now being
                    // shared.
                    dir.listFiles()?.forEach { it.delete() }
                    val out = File(dir, picture.name)
                    picture.file.copyTo(out, overwrite = true)
                    out
                } catch (error: Exception) {
                    Diag.w(TAG, "a picture from the conversation could not be readied to share: ${error.javaClass.simpleName}")
                    null
                }
            } ?: return
        val uri = sharedUri(context, shared)
        val send =
            Intent(Intent.ACTION_SEND).apply {
                type = picture.mime
                putExtra(Intent.EXTRA_STREAM, uri)
                clipData = ClipData.newRawUri(picture.name, uri)
                // Read access travels with the intent and its clip data, so the receiving app can
                // open the cached copy.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        try {
            // NEW_TASK lets the chooser start from a context that is not an activity.
            val chooser = Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Presenters.share("sheet.chat.photo_share", context, chooser)
        } catch (error: Exception) {
        }
    }
}
