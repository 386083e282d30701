/*
 * Wraps listing and downloading media files from a device as cold RxJava Observables. Each
 * subscription to requestFiles or pull creates its own MediaDownloadManager from the shared
 * context and P2P flag. It passes the directory address with a trailing slash added and turns the
 * manager's callbacks into emissions. Failure callbacks become WKFileTransferException errors with
 * code 6. Disposing a subscription cancels only the manager that subscription created.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import android.content.Context
import com.pritezo.aibuds.earphone.MediaDownloadManager
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File

/**
 * 通过 [MediaDownloadManager] 拉取设备媒体文件，并包装成 RxJava [Observable]，
 * 事件类型为 [WKFileTransferEvent]。
 *
 * 每次调用 [requestFiles]/[pull] 都创建独立的下载实例，取消订阅时取消该实例。
 */
class AbMateMediaFilePuller(
    private val context: Context,
    private val isP2pConnection: Boolean
) {

    /**
     * 请求 `fileAddress` 目录下的文件名列表。
     *
     * 文件大小未知，填 `-1L`。
     */
    fun requestFiles(fileAddress: String): Observable<List<WKFileInfo>> {
        // Nothing is requested until someone subscribes, and every subscriber triggers its own
        // listing request.
        return Observable.create { emitter ->
            val downloader = MediaDownloadManager(context, isP2pConnection)
            downloader.requestFileList(
                ensureTrailingSlash(fileAddress),
                { names: List<String> ->
                    if (!emitter.isDisposed) {
                        // The listing gives names only, so each entry's size is -1L; exactly one
                        // list is emitted and then the stream completes.
                        emitter.onNext(names.map { WKFileInfo(it, -1L) })
                        emitter.onComplete()
                    }
                },
                { msg: String ->
                    emitter.tryOnError(WKFileTransferException(6, msg))
                }
            )
            // RxJava disposes this resource on dispose and on onComplete or onError, so cancel
            // runs after a normal finish too. If the emitter has already terminated, cancel runs
            // at once.
            emitter.setDisposable(Disposable.fromAction { downloader.cancel() })
        }
    }

    /**
     * 将 `fileAddress` 目录下的文件拉取到 `saveDir`，返回事件流。
     */
    fun pull(fileAddress: String, saveDir: File): Observable<WKFileTransferEvent> {
        return Observable.create { emitter ->
            val downloader = MediaDownloadManager(context, isP2pConnection)
            // Per-file progress and completions are emitted as they arrive; the stream ends only
            // on the all-completed or error callback.
            downloader.startDownload(
                ensureTrailingSlash(fileAddress),
                saveDir.absolutePath,
                { fileIndex: Int, total: Int, current: Int, progress: Double ->
                    if (!emitter.isDisposed) {
                        emitter.onNext(
                            WKFileTransferEvent.OnFileProgress(fileIndex, total, current, progress)
                        )
                    }
                },
                { fileIndex: Int, total: Int, filePath: String, deviceFileName: String ->
                    if (!emitter.isDisposed) {
                        // The callback passes the local path before the device name, while
                        // OnFileCompleted takes the device name first, so the arguments are
                        // swapped here on purpose.
                        emitter.onNext(
                            WKFileTransferEvent.OnFileCompleted(fileIndex, total, deviceFileName, filePath)
                        )
                    }
                },
                { appFiles: List<String>, deviceFiles: List<String>, _: Int ->
                    if (!emitter.isDisposed) {
                        // The trailing Int from the callback is ignored, and the device list is
                        // passed before the app list.
                        emitter.onNext(
                            WKFileTransferEvent.OnAllCompleted(deviceFiles, appFiles)
                        )
                        emitter.onComplete()
                    }
                },
                { msg: String ->
                    emitter.tryOnError(WKFileTransferException(6, msg))
                }
            )
            emitter.setDisposable(Disposable.fromAction { downloader.cancel() })
        }
    }

    /**
     * 确保 `baseUrl` 以 `/` 结尾。
     */
    private fun ensureTrailingSlash(baseUrl: String): String =
        if (baseUrl.endsWith('/')) baseUrl else "$baseUrl/"
}
