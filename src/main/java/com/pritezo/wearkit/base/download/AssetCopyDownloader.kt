/*
 * Copies a bundled asset into the download directory, using the shared FileDownloader steps for
 * naming, caching and MD5 checking.
 */
package com.pritezo.wearkit.base.download

import android.content.Context
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.File
import timber.log.Timber

/**
 * Reading file urls in assets and loading them into application directories
 */
class AssetCopyDownloader(val appContext: Context, fileDir: File?, connectTimeout: Long = 30 * 1000) : FileDownloader(fileDir, connectTimeout) {

    init {
        Timber.i("Init AssetCopyDownloader")
    }

    /**
     * Here url is an asset path. The -1 length makes progress read -1 until the final 100, and
     * failures are wrapped in FileDownloadException.
     */
    override fun execute(emitter: ObservableEmitter<ProgressResult<File>>, file: File, url: String, md5: String?) {
        try {
            appContext.assets.open(url).use { input ->
                readAndWrite(emitter, input, file, -1, md5)
            }
        } catch (e: Exception) {
            emitter.tryOnError(FileDownloadException(cause = e))
        }
    }
}
