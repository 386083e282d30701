package com.pritezo.wearkit.base.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object UriUtil {
    /** A file path for a uri; [copy] when it is a temporary copy the caller deletes after use. */
    data class FilePath(val path: String?, val copy: Boolean)

    /**
     * The file behind [uri]: a file uri's path, a content uri's data column, else a temporary copy
     * of its content (see FileUtil.uriTempFile); null when none can be had.
     */
    @JvmStatic
    fun getFilePath(context: Context, uri: Uri): FilePath? {
        when (uri.scheme) {
            null, ContentResolver.SCHEME_FILE -> return FilePath(uri.path, false)
            ContentResolver.SCHEME_CONTENT -> {
                val data = runCatching {
                    context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                        val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                        if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
                    }
                }.getOrNull()
                if (!data.isNullOrEmpty() && java.io.File(data).canRead()) return FilePath(data, false)
            }
        }
        return FileUtil.uriTempFile(context, uri)?.let { FilePath(it.path, true) }
    }
}
