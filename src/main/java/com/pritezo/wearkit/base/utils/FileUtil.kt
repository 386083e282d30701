/*
 * FileUtil gathers stateless helpers for file names, app directories and Android Uris. It renames
 * extensions on File or String values, creates directories on demand, and resolves a Uri's display
 * name, byte length or cache path through the ContentResolver with file-scheme and fallback
 * branches. Failures are logged with Timber and reported as null or -1 rather than thrown.
 */
package com.pritezo.wearkit.base.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.net.toFile
import timber.log.Timber
import java.io.File

object FileUtil {

    /**
     * The extension may be given with or without a leading dot. The same File instance is returned
     * when it already matches; otherwise a sibling in the same parent is built, e.g. "a.txt" with
     * ".bin" or "bin" gives "a.bin".
     */
    fun changeExtension(file: File?, extension: String): File? {
        return when {
            file == null -> null
            extension.startsWith(".") -> {
                val withDot = ".${file.extension}"
                if (withDot == extension) {
                    file
                } else {
                    File(file.parentFile, "${file.nameWithoutExtension}$extension")
                }
            }
            else -> {
                if (file.extension == extension) {
                    file
                } else {
                    File(file.parentFile, "${file.nameWithoutExtension}.$extension")
                }
            }
        }
    }

    fun changeExtension(fileName: String, extension: String): String {
        // substringBeforeLast returns the whole string when there is no dot, so "readme" with
        // "txt" gives "readme.txt", while "a.b.c" with ".d" gives "a.b.d".
        val nameWithoutExt = fileName.substringBeforeLast('.')
        return if (extension.startsWith(".")) {
            "${nameWithoutExt}${extension}"
        } else {
            "${nameWithoutExt}.${extension}"
        }
    }

    /**
     * 创建并获取目录
     */
    fun getDir(parent: File?, child: String): File? {
        parent ?: return null
        return File(parent, child).apply {
            // This return leaves getDir, not just apply, so null means the directory was missing
            // and mkdirs failed.
            if (!exists() && !mkdirs()) return null
        }
    }

    fun getFileNameFromUri(context: Context, uri: Uri): String? {
        try {
            // Content Uris are resolved through the provider's DISPLAY_NAME column; an exception
            // here returns null without trying the file branch.
            if ("content".equals(uri.scheme, true)) {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index != -1) {
                            return cursor.getString(index)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.w(e)
            return null
        }
        try {
            // For file Uris the name is the last segment of the path.
            if ("file".equals(uri.scheme, true)) {
                val file = File(uri.path!!)
                return file.name
            }
        } catch (e: Exception) {
            Timber.w(e)
            return null
        }
        return null
    }

    fun getSportDetailFile(context: Context, timestampSeconds: Long, address: String): File {
        val dir = File(context.filesDir, "wk_sport")
        if (!dir.exists()) dir.mkdirs()
        // Colons are stripped from the address, so "AA:BB" with timestamp 1000 gives
        // "AABB_1000.bin" under filesDir/wk_sport.
        val name = address.replace(":", "") + "_" + timestampSeconds + ".bin"
        return File(dir, name)
    }

    /**
     * -1 means the length is unknown. Content Uris first try the provider's SIZE column; a
     * missing, null or negative size falls back to the statSize of a file descriptor opened for
     * reading.
     */
    fun getUriLengthBytesFast(context: Context, uri: Uri?): Long {
        if (uri == null) return -1
        val scheme = (uri.scheme ?: return -1).lowercase()
        val resolver = context.contentResolver
        return try {
            when {
                scheme == "file" -> {
                    val f = uri.toFile()
                    if (f.isFile && f.canRead()) f.length() else -1L
                }
                // Remote Uris are not measured, so no network access happens here.
                scheme == "http" || scheme == "https" -> -1L
                else -> {
                    resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                        ?.use { c ->
                            val i = c.getColumnIndex(OpenableColumns.SIZE)
                            if (i >= 0 && c.moveToFirst() && !c.isNull(i)) c.getLong(i)
                            else null
                        }
                        ?.takeIf { it >= 0L }
                        ?: run {
                            val pfd = resolver.openFileDescriptor(uri, "r") ?: return -1
                            pfd.use { it.statSize.takeIf { s -> s >= 0L } ?: -1L }
                        }
                }
            }
        } catch (e: Exception) {
            Timber.w(e)
            -1
        }
    }

    /**
     * Reads the whole stream in 8 KiB chunks and counts bytes, so the cost grows with content
     * size; use it when the fast path gives -1.
     */
    fun getUriLengthBytesSlow(context: Context, uri: Uri?): Long {
        if (uri == null) return -1
        val scheme = (uri.scheme ?: return -1).lowercase()
        if (scheme == "http" || scheme == "https") return -1

        return try {
            val stream = context.contentResolver.openInputStream(uri) ?: return -1
            stream.use { input ->
                val buf = ByteArray(8 * 1024)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n == -1) break
                    total += n
                }
                total
            }
        } catch (e: Exception) {
            Timber.w(e)
            -1
        }
    }

    fun uriTempFile(context: Context, uri: Uri): File? {
        val cacheDir = context.externalCacheDir ?: return null
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) return null
        }

        // The name comes from the file path, else from DISPLAY_NAME, else from the text after the
        // last slash of the Uri string.
        val originalName = if (uri.scheme == "file") {
            uri.toFile().name
        } else {
            try {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) {
                        val index = it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                        it.getString(index)
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                Timber.w(e)
                null
            }
        } ?: uri.toString().substringAfterLast("/")

        // File(originalName).name drops any directory parts, and a name such as ".." that
        // canonicalizes outside cacheDir yields null. Only the path is returned; nothing is
        // written.
        val file = File(cacheDir, File(originalName).name)
        return if (file.canonicalFile.parentFile == cacheDir.canonicalFile) file else null
    }
}
