/*
 * Serves one firmware file from a short-lived local HTTP server and asks the device to fetch it as
 * an OTA update, emitting download progress as integers. execute resets the repository's OTA state
 * and binds the server on the first free port from 8080 to 8100. It then builds the URL from
 * ownerIp and that port, subscribes to cameraOtaState and only then calls startOtaInternal.
 * Disposal ends both subscriptions, stops the server and resets the OTA state again. otaException
 * separately maps device error codes to WKFileTransferException codes.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.internal.builtin.toObservable
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import fi.iki.elonen.NanoHTTPD
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import timber.log.Timber

/**
 * 在本地启动临时 HTTP 服务器提供固件文件，并通过 [ABMateManager.startOtaInternal]
 * 触发设备 OTA，设备从该服务器拉取固件。
 */
internal class AbMateQzOtaDownloading(
    val abMate: ABMateManager
) {

    /**
     * 启动 HTTP 服务器并触发 OTA，发出设备下载状态中的进度值。
     */
    fun execute(ownerIp: String, file: File): Observable<Int> {
        return Observable.create { emitter ->
            val repository = abMate.repository
            // The same reset runs again in the cancellable, so each run starts and ends with
            // cleared OTA state.
            repository.resetQzOta()

            val server = try {
                startHttpServer(ownerIp, file)
            } catch (e: Exception) {
                // If no port can be bound, the stream fails with code 3 and returns before
                // registering a cancellable, so OTA is never triggered.
                emitter.tryOnError(WKFileTransferException(3, cause = e))
                return@create
            }

            // 固件文件名固定为 firmware.swu，URL 中不暴露本地文件名
            val url = "http://$ownerIp:${server.listeningPort}/firmware.swu"
            Timber.tag(TAG).i("HTTP server started at %s", url)

            // 先订阅 OTA 状态，再触发 OTA
            val downloads = CompositeDisposable()

            // Only states equal to 1 are forwarded. No state completes the stream, so it ends only
            // on a startOtaInternal error or on disposal.
            downloads.add(
                repository.cameraOtaState.toObservable().subscribe { state ->
                    if (!emitter.isDisposed && state.state == 1) {
                        emitter.onNext(state.progress)
                    }
                }
            )
            // Acceptance only logs; progress comes solely from the state subscription above.
            downloads.add(
                abMate.startOtaInternal(url).subscribe(
                    { Timber.tag(TAG).i("startOta accepted, waiting for progress") },
                    { error -> emitter.tryOnError(error) }
                )
            )

            // The subscriptions are disposed first so that no more emissions come from them while
            // the server stops and the state is reset.
            emitter.setCancellable {
                downloads.dispose()
                try {
                    // Errors from stop are swallowed so that resetQzOta still runs.
                    server.stop()
                } catch (e: Exception) {
                    // ignore
                }
                repository.resetQzOta()
            }
        }
    }

    /**
     * Starts a minimal static‑file server for the given [file] on the first free port
     * in the range [PORT_RANGE_START]..[PORT_RANGE_END], with a 5 s socket read timeout.
     */
    private fun startHttpServer(ownerIp: String, file: File): FirmwareHttpServer {
        // Ports are tried in ascending order; for example, if 8080 is in use, 8081 is tried next.
        for (port in PORT_RANGE_START..PORT_RANGE_END) {
            try {
                val server = FirmwareHttpServer(ownerIp, port, file)
                // 5000 is the socket read timeout in milliseconds, and false starts NanoHTTPD's
                // threads as non-daemon.
                server.start(5000, false)
                return server
            } catch (e: IOException) {
                // On the last port, the bind error itself is rethrown to execute.
                if (port == PORT_RANGE_END) throw e
                // else try next port
            }
        }
        throw IOException("No available port in range $PORT_RANGE_START-$PORT_RANGE_END")
    }

    /**
     * Every GET receives the same file whatever URI was requested, and each request opens a new
     * FileInputStream.
     */
    private class FirmwareHttpServer(
        ownerIp: String,
        port: Int,
        private val file: File
    ) : NanoHTTPD(ownerIp, port) {
        override fun serve(session: IHTTPSession): Response {
            Timber.tag(TAG).i(
                "HTTP request: %s %s from %s",
                session.method, session.uri, session.remoteIpAddress
            )
            Timber.tag(TAG).i("Headers: %s", session.headers)
            if (session.method == Method.GET) {
                Timber.tag(TAG).i("Serving file: %s, size: %d", file.name, file.length())
                // The Content-Length is taken from file.length() when the request is served.
                return newFixedLengthResponse(
                    Response.Status.OK,
                    "application/octet-stream",
                    FileInputStream(file),
                    file.length()
                )
            }
            Timber.tag(TAG).w("Rejected method: %s", session.method)
            // Any method other than GET receives 405 with a plain-text body.
            return newFixedLengthResponse(
                Response.Status.METHOD_NOT_ALLOWED,
                "text/plain",
                "Method Not Allowed"
            )
        }
    }

    companion object {
        private const val TAG = "AbMate#QzOta"
        private const val PORT_RANGE_START = 8080
        private const val PORT_RANGE_END = 8100

        /**
         * Map the OTA error code to a [WKFileTransferException].
         */
        fun otaException(errorCode: Int): WKFileTransferException {
            // Several device codes share one result: 0x00, 0x03, 0x05 and 0x07 all give 6, 0x04
            // gives 12, and any code outside 0x00..0x07 gives 0.
            val code = when (errorCode) {
                0x00 -> 6
                0x01 -> 3
                0x02 -> 4
                0x03 -> 6
                0x04 -> 12
                0x05 -> 6
                0x06 -> 8
                0x07 -> 6
                else -> 0
            }
            return WKFileTransferException(code)
        }
    }
}
