/*
 * Builds a chunk callback for the media.config download that accumulates bytes in a buffer private
 * to this callback and wakes one thread waiting on configLock when the transfer ends, either
 * successfully or with an error.
 */
package com.pritezo.aibuds.earphone

import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import timber.log.Timber

/** 收集 media.config 的分块，完成时 notify configLock，失败时记录 downloadError */
internal fun DownloadConfigChunkCollector(
    configContent: Ref.ObjectRef<String>,
    configLock: Object,
    downloadError: Ref.ObjectRef<Throwable?>
): (ByteArray, Int, Int, Long, Throwable?) -> Unit {
    val buffer = ByteArrayOutputStream()
    return { data, _, status, _, error ->
    when (status) {
        // Status 0 is a data chunk; status values other than 0, 1 and 2 fall through and are
        // ignored.
        0 -> if (data.isNotEmpty()) buffer.write(data)
        1 -> {
            configContent.element += String(buffer.toByteArray())
            Timber.tag("MediaDownloadManager").i("=== media.config 下载完成，大小: ${configContent.element.length} ===")
            synchronized(configLock) { configLock.notify() }
        }
        2 -> {
            downloadError.element = error
            synchronized(configLock) { configLock.notify() }
        }
    }
    }
}
