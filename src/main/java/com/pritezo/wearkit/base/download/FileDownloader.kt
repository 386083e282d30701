/*
 * Holds the download flow shared by the network and copy downloaders. download() checks the target
 * directory and free space, picks a file name, may return an existing file, and then hands off to
 * a subclass's execute(). Each execute() opens an input stream and calls readAndWrite(), which
 * writes to a .tmp file beside the target, reports progress, checks the MD5 when one is given and
 * renames the file into place. All of this runs inside Observable.create, so nothing happens until
 * subscription.
 */
package com.pritezo.wearkit.base.download

import com.pritezo.wearkit.base.hasAvailableSpace
import com.pritezo.wearkit.base.toMD5
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

abstract class FileDownloader(val fileDir: File?, val connectTimeout: Long = 30 * 1000) {

    companion object {
        /**
         * Chooses OkHttp only when its client class can be loaded. Otherwise Class.forName throws,
         * the error is ignored and the HttpURLConnection version is returned.
         */
        fun newInstance(fileDir: File?, connectTimeout: Long): FileDownloader {
            try {
                Class.forName("okhttp3.OkHttpClient")
                return OkHttpDownloader(fileDir, connectTimeout)
            } catch (_: Exception) {
            }
            return URLConnectionDownloader(fileDir, connectTimeout)
        }

        /**
         * Rejects blank, `.`/`..`, and any path separator so the file name cannot escape the download directory.
         */
        @Throws(FileDownloadException::class)
        internal fun sanitizeFileName(fileName: String): String {
            // Surrounding whitespace is dropped first, so " a.txt " becomes a.txt and a name made
            // only of spaces is rejected as empty.
            val trimmed = fileName.trim()
            if (trimmed.isEmpty() || trimmed == "." || trimmed == "..") {
                throw FileDownloadException(msg = "Invalid fileName: $fileName")
            }
            if (trimmed.contains('/') || trimmed.contains('\\')) {
                throw FileDownloadException(msg = "fileName must not contain path separators: $fileName")
            }
            return trimmed
        }
    }

    /**
     * Allows you to specify the suffix used only when fileName is not specified
     * Should be thread-safe
     */
    @Volatile
    @Deprecated("Use download(..., fileSuffix = ...) instead")
    var fileSuffix: String? = null

    @Suppress("DEPRECATION")
    @Deprecated("Override getFileName(url, fileName, fileSuffix) instead", level = DeprecationLevel.WARNING)
    open fun getFileName(url: String): String {
        val ext = fileSuffix ?: run {
            val cleanUrl = url.substringBefore('?').substringBefore('#')
            val schemeEnd = cleanUrl.indexOf("://")
            val authorityEnd = if (schemeEnd == -1) 0 else cleanUrl.indexOf('/', schemeEnd + 3)
            if (authorityEnd != -1) {
                val lastSegment = cleanUrl.substring(authorityEnd).substringAfterLast('/')
                val dotIndex = lastSegment.lastIndexOf('.')
                if (dotIndex != -1) lastSegment.substring(dotIndex) else ""
            } else {
                ""
            }
        }
        return url.toMD5() + ext
    }

    @JvmOverloads
    @Throws(FileDownloadException::class)
    open fun getFileName(url: String, fileName: String?, fileSuffix: String? = null): String {
        // Priority is an explicit non-empty name, then an explicit suffix (an empty suffix gives
        // the bare MD5), then the deprecated overload.
        return if (fileName != null && fileName.isNotEmpty()) {
            sanitizeFileName(fileName)
        } else if (fileSuffix != null) {
            url.toMD5() + fileSuffix
        } else {
            @Suppress("DEPRECATION")
            getFileName(url)
        }
    }

    @JvmOverloads
    fun download(
        url: String,
        md5: String?,
        downloadEveryTime: Boolean,
        fileName: String? = null,
        fileSuffix: String? = null
    ): Observable<ProgressResult<File>> {
        // The checks run in order. A null directory ends the stream with code 0, a directory that
        // cannot be created with code 2, and a false hasAvailableSpace with code 1.
        return Observable.create { emitter ->
            Timber.i("start download:$url md5:$md5")
            if (fileDir == null) {
                emitter.tryOnError(FileDownloadException(0))
                return@create
            }
            if (!fileDir.exists() && !fileDir.mkdirs()) {
                emitter.tryOnError(FileDownloadException(2))
                return@create
            }
            if (!fileDir.hasAvailableSpace()) {
                emitter.tryOnError(FileDownloadException(1))
                return@create
            }
            // Name errors from sanitizeFileName are passed on unchanged; any other exception is
            // wrapped.
            val file: File = try {
                File(fileDir, getFileName(url, fileName, fileSuffix))
            } catch (e: FileDownloadException) {
                emitter.tryOnError(e)
                return@create
            } catch (e: Exception) {
                emitter.tryOnError(FileDownloadException(cause = e))
                return@create
            }
            //check if exists
            if (!downloadEveryTime && file.exists()) {
                // An existing file is reused only when no MD5 is expected and the file is larger
                // than 128 KiB; otherwise it is fetched again and replaced.
                if (md5.isNullOrEmpty() && file.length() > 128 * 1024) {//size>128k
                    // If MD5 is not required
                    emitter.onNext(ProgressResult(100, file))
                    emitter.onComplete()
                    return@create
                }
            }
            execute(emitter, file, url, md5)
        }
    }

    abstract fun execute(
        emitter: ObservableEmitter<ProgressResult<File>>,
        file: File,
        url: String,
        md5: String?,
    )

    @Throws(IOException::class)
    fun readAndWrite(emitter: ObservableEmitter<ProgressResult<File>>, input: InputStream, file: File, contentLength: Long, md5: String?) {
        val tempFileName = file.absolutePath + ".tmp"
        val tempFile = File(tempFileName)
        // The digest is fed the same chunks that are written, so the checksum covers exactly the
        // saved bytes.
        val digest = if (md5.isNullOrEmpty()) null else MessageDigest.getInstance("MD5")
        FileOutputStream(tempFile).use { output ->
            val buffer = ByteArray(4096)
            var count: Int
            // Starting at Int.MIN_VALUE makes the first chunk always emit.
            var progress = Int.MIN_VALUE
            var totalRead = 0L
            while ((input.read(buffer).also { count = it }) != -1) {
                if (emitter.isDisposed) {
                    return
                }
                totalRead += count
                // With 2048 of 4096 bytes read this gives 50. A length of -1 gives a negative
                // value, reported as -1. A length of 0 gives infinity, which clamps to 99, because
                // 100 is kept for the finished file.
                val newProgress = ((totalRead.toFloat() / contentLength) * 100).toInt()
                val targetProgress = when {
                    newProgress < 0 -> -1
                    newProgress >= 100 -> 99
                    else -> newProgress
                }
                if (progress != targetProgress) {
                    progress = targetProgress
                    emitter.onNext(ProgressResult(targetProgress))
                }
                output.write(buffer, 0, count)
                digest?.update(buffer, 0, count)
            }
            output.flush()
            // A download whose content does not match the expected md5 fails and leaves the file as it was.
            if (digest != null && !md5.equals(BytesUtil.internalBytes2HexStr(digest.digest()), ignoreCase = true)) {
                emitter.tryOnError(FileDownloadException(msg = "md5 mismatch"))
            } else if (tempFile.renameTo(file)) {
                emitter.onNext(ProgressResult(100, file))
                emitter.onComplete()
            } else {
                emitter.tryOnError(FileDownloadException(msg = "rename fail"))
            }
        }
    }
}
