package com.pritezo.wearkit.base.download

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import io.reactivex.rxjava3.core.Observable
import java.io.File

class AnyDownloader(
    private val downloadContext: Context,
    private val downloadDir: File?
) {

    /**
     * Built on first use and then reused for every network download of this instance; newInstance
     * picks the OkHttp or the HttpURLConnection implementation.
     */
    val fileDownloader by lazy {
        FileDownloader.newInstance(downloadDir, 30 * 1000)
    }

    /**
     * @param fileName name to save the file as, with or without extension; null or empty = MD5 + default suffix
     * @param fileSuffix extension appended to MD5 when [fileName] is null or empty (null = internal default)
     */
    @JvmOverloads
    fun download(
        uri: Uri,
        md5: String?,
        downloadEveryTime: Boolean,
        fileName: String? = null,
        fileSuffix: String? = null
    ): Observable<ProgressResult<File>> {
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT,
            ContentResolver.SCHEME_ANDROID_RESOURCE -> UriCopyDownloader(downloadContext, downloadDir, 30 * 1000)
                .download(uri.toString(), md5, downloadEveryTime, fileName, fileSuffix)

            ContentResolver.SCHEME_FILE -> {
                when {
                    uri.toString().startsWith("file:///android_asset/") -> {
                        AssetCopyDownloader(downloadContext, downloadDir)
                            .download(
                                uri.toString().substringAfterLast("file:///android_asset/"),
                                md5,
                                downloadEveryTime,
                                fileName,
                                fileSuffix
                            )
                    }

                    else -> {
                        UriCopyDownloader(downloadContext, downloadDir, 30 * 1000)
                            .download(uri.toString(), md5, downloadEveryTime, fileName, fileSuffix)
                    }
                }
            }

            else -> fileDownloader.download(uri.toString(), md5, downloadEveryTime, fileName, fileSuffix)
        }
    }
}
