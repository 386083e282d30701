/*
 * Downloads one file with a hand-written HTTP/1.1 GET over a raw socket on a background thread,
 * optionally binding the socket to a network whose interface name starts with p2p. tsGetFile
 * starts the worker and returns a Closeable. Closing it sets a shared cancel flag and closes the
 * socket held in a shared reference, which makes a blocked read fail. The worker parses the
 * response header byte by byte, then streams the body, batching data into onResult calls and
 * reporting bytes per interval through onSpeed. Completion or failure ends with an empty-data
 * onResult carrying STATUS_COMPLETED or STATUS_ERROR, while a cancel ends without one.
 */
package com.pritezo.wearkit.base.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class HttpTransManager(private val appContext: Context) {

    companion object {
        const val TAG = "HttpTransManager"

        /**
         * Values passed as the status argument of onResult.
         */
        const val STATUS_DOWNLOADING = 0
        const val STATUS_COMPLETED = 1
        const val STATUS_ERROR = 2
    }

    /**
     * 下载文件，支持进度监听、速度回调，分块回调数据
     * @param host 手表HTTP服务IP
     * @param port 服务端口
     */
    fun tsGetFile(
        host: String,
        port: Int,
        path: String,
        onSpeed: (Int) -> Unit,
        onResult: (data: ByteArray, progress: Int, status: Int, downLen: Long, t: Throwable?) -> Unit,
        chunkSize: Int = 64 * 1024,
        callbackSize: Int = 256 * 1024,
        useP2pBinding: Boolean
    ): Closeable {
        // The worker and the returned Closeable share both objects, so the Closeable can stop a
        // transfer from any thread.
        val canceled = AtomicBoolean(false)
        val socketRef = AtomicReference<Socket?>(null)

        val worker = Thread {
            var socket: Socket? = null
            try {
                Timber.tag(TAG).i("开始请求 host=$host, port=$port, path=$path, useP2p=$useP2pBinding")
                socket = Socket()
                socketRef.set(socket)
                // If close() ran before the socket was published, it found null, so the worker
                // must notice the flag here and stop on its own.
                if (canceled.get()) return@Thread
                if (useP2pBinding) {
                    // Binding has to happen before connect; when no p2p network exists, the socket
                    // keeps default routing.
                    bindSocketToP2p(socket)
                }
                
                socket.connect(InetSocketAddress(host, port), 10 * 1000)
                // A read stalled for 15 s throws, and the catch reports it as STATUS_ERROR.
                socket.soTimeout = 15 * 1000

                // "Connection: close" makes the server end the stream after the body, which is
                // what ends the unknown-length loop on -1.
                val httpRequest = "GET $path HTTP/1.1\r\n" +
                        "Host: $host\r\n" +
                        "Connection: close\r\n" +
                        "User-Agent: TSClient/1.0\r\n\r\n"
                val outputStream = socket.getOutputStream()
                outputStream.write(httpRequest.toByteArray())
                outputStream.flush()

                // 读取HTTP响应
                val bufferedInputStream = BufferedInputStream(socket.getInputStream())
                // Parsing consumes exactly up to the blank line, so the same buffered stream is
                // left at the first body byte.
                val (statusCode, headers) = parseHttpHeader(bufferedInputStream)
                // A non-2xx status is reported with downLen -1, and the body is never read.
                if (statusCode !in 200..299) {
                    Timber.tag(TAG).w("HTTP状态码异常: $statusCode, path=$path")
                    if (!canceled.get()) {
                        onResult(ByteArray(0), 0, STATUS_ERROR, -1, IOException("http_status_$statusCode"))
                    }
                    return@Thread
                }
                // The parser lowercases keys, so this lookup ignores case; a missing or
                // non-numeric length gives -1 and selects the read-until-EOF branch.
                val totalFileSize = headers["content-length"]?.toLongOrNull() ?: -1L
                Timber.tag(TAG).i("文件总大小: $totalFileSize 字节")

                // 3. 读取文件数据，监听进度后回调
                val buffer = ByteArray(chunkSize)
                var downloadedSize = 0L
                var lastProgress = -1
                val callbackBuffer = ByteArrayOutputStream(callbackSize)
                var lastCallbackAt = SystemClock.elapsedRealtime()
                var speed = 0
                var speedTimer = lastCallbackAt
                if (totalFileSize >= 0) {
                    var remaining = totalFileSize
                    while (remaining > 0 && !canceled.get()) {
                        // Reads are capped at the remaining length so nothing past the declared
                        // body is consumed; with 10000 bytes left and a 65536 chunk, at most 10000
                        // are read.
                        val readSize = if (remaining > chunkSize) chunkSize else remaining.toInt()
                        val len = bufferedInputStream.read(buffer, 0, readSize)
                        if (len == -1) break
                        downloadedSize += len
                        speed += len
                        callbackBuffer.write(buffer, 0, len)

                        // 4. 计算当前进度
                        val progress = ((downloadedSize * 100) / totalFileSize).toInt()
                        val now = SystemClock.elapsedRealtime()
                        val dueByTime = (now - lastCallbackAt) >= 300 && callbackBuffer.size() > 0
                        val dueByProgress = progress != lastProgress
                        // Data is flushed when the batch reaches callbackSize, when the integer
                        // percent changes, or after 300 ms with pending bytes, so a download emits
                        // at least one callback per percent step.
                        if (callbackBuffer.size() >= callbackSize || dueByProgress || dueByTime) {
                            val send = callbackBuffer.toByteArray()
                            onResult(send, progress, STATUS_DOWNLOADING, totalFileSize, null)
                            callbackBuffer.reset()
                            Timber.tag(TAG).i("已接收 progress=$progress %, chunkSize=${send.size}， downloadedSize=${downloadedSize}")
                            lastProgress = progress
                            lastCallbackAt = now
                        }

                        val nowSpeedTime = SystemClock.elapsedRealtime()
                        // speed holds bytes received since the last report, and reports are at
                        // least 1000 ms apart, so the value approximates bytes per second.
                        if (nowSpeedTime - speedTimer >= 1000) {
                            onSpeed.invoke(speed)
                            speed = 0
                            speedTimer = nowSpeedTime
                        }

                        remaining -= len
                    }
                } else {
                    // With no known length, progress stays 0 and downLen is -1 until the server
                    // closes the stream.
                    while (!canceled.get()) {
                        val len = bufferedInputStream.read(buffer)
                        if (len == -1) break
                        downloadedSize += len
                        speed += len
                        callbackBuffer.write(buffer, 0, len)
                        val now = SystemClock.elapsedRealtime()
                        val dueByTime = (now - lastCallbackAt) >= 300 && callbackBuffer.size() > 0
                        if (callbackBuffer.size() >= callbackSize || dueByTime) {
                            val send = callbackBuffer.toByteArray()
                            onResult(send, 0, STATUS_DOWNLOADING, -1L, null)
                            callbackBuffer.reset()
                            lastCallbackAt = now
                        }

                        val nowSpeedTime = SystemClock.elapsedRealtime()
                        if (nowSpeedTime - speedTimer >= 1000) {
                            onSpeed.invoke(speed)
                            speed = 0
                            speedTimer = nowSpeedTime
                        }
                    }
                }

                // Buffered but undelivered bytes are dropped on cancel.
                if (canceled.get()) {
                    Timber.tag(TAG).i("下载已取消,已接收$downloadedSize 字节")
                    return@Thread
                } else {
                    // An unknown or zero length counts as 100 percent.
                    val percent = if (totalFileSize > 0) ((downloadedSize * 100) / totalFileSize).toInt() else 100
                    // Remaining batched bytes are delivered before the final status callback.
                    if (callbackBuffer.size() > 0) {
                        val send = callbackBuffer.toByteArray()
                        onResult(send, percent, STATUS_DOWNLOADING, totalFileSize, null)
                    }
                    if (speed > 0) {
                        onSpeed.invoke(speed)
                    }
                    
                    // An early EOF with a known length becomes an error after the received data
                    // was delivered; 900 of 1000 bytes gives percent 90.
                    if (totalFileSize >= 0 && downloadedSize != totalFileSize) {
                        Timber.tag(TAG).w("传输不完整: downloaded=$downloadedSize, total=$totalFileSize, progress=${percent}%")
                        onResult(ByteArray(0), percent, STATUS_ERROR, totalFileSize, Exception("incomplete body: $downloadedSize/$totalFileSize"))
                    } else {
                        onResult(ByteArray(0), 100, STATUS_COMPLETED, totalFileSize, null)
                        Timber.tag(TAG).i("传输完成,已下载$downloadedSize 字节")
                    }
                }
            } catch (t: Throwable) {
                // Closing the socket from the Closeable usually makes the blocked read throw, and
                // the flag keeps that from being reported as a failure.
                if (canceled.get()) {
                    Timber.tag(TAG).i("下载已取消")
                } else {
                    onResult(ByteArray(0), 0, STATUS_ERROR, -1, t)
                    Timber.tag(TAG).w(t, "文件下载失败")
                }
            } finally {
                // Clearing the reference first leaves a later close() call nothing to close.
                socketRef.set(null)
                try {
                    socket?.close()
                } catch (_: Throwable) {
                }
            }
        }
        worker.start()

        // May be called from any thread and more than once; each call only sets the flag and
        // closes whatever socket is still published.
        return Closeable {
            canceled.set(true)
            try {
                val s = socketRef.getAndSet(null)
                s?.close()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Reads one byte at a time and stops at the first CR LF CR LF, tracked through the three
     * previous bytes, and also stops if the stream ends first. ISO-8859-1 maps each byte to one
     * char so the text splits cleanly on CRLF.
     */
    private fun parseHttpHeader(inputStream: BufferedInputStream): Pair<Int, Map<String, String>> {
        val buffer = ByteArrayOutputStream()
        var bytesRead = -1
        var prevByte = -1
        var secondPrevByte = -1
        var thirdPrevByte = -1

        while (inputStream.read().also { bytesRead = it } != -1) {
            buffer.write(bytesRead)
            if (prevByte == 0x0D && secondPrevByte == 0x0A && thirdPrevByte == 0x0D && bytesRead == 0x0A) {
                break
            }
            thirdPrevByte = secondPrevByte
            secondPrevByte = prevByte
            prevByte = bytesRead
        }

        val headerText = String(buffer.toByteArray(), Charsets.ISO_8859_1)
        val lines = headerText.split("\r\n")
        Timber.tag(TAG).i("headerText:$headerText")
        // Takes the second space-separated token of the status line, so "HTTP/1.1 200 OK" gives
        // 200; anything unparsable gives -1.
        val statusCode: Int = lines.firstOrNull()?.split(' ')?.getOrNull(1)?.toIntOrNull() ?: -1
        // Splits each line at its first colon, skipping lines without one such as the trailing
        // empty ones; with duplicate keys, the last one wins.
        val headers: Map<String, String> = lines
            .drop(1)
            .filter { it.contains(":") }
            .associate {
                val idx = it.indexOf(':')
                val key = it.substring(0, idx).trim().lowercase(Locale.ROOT)
                val value = it.substring(idx + 1).trim()
                key to value
            }
        return Pair(statusCode, headers)
    }

    private fun bindSocketToP2p(socket: Socket) {
        // With no p2p network found, the method returns without binding.
        val p2pNetwork = findP2pNetwork(appContext) ?: return
        Timber.tag(TAG).i("找到P2P网络 = $p2pNetwork")
        p2pNetwork.bindSocket(socket)
    }

    /**
     * Returns the first network whose interface name begins with "p2p", skipping networks without
     * link properties or an interface name, and returns null if none matches.
     */
    private fun findP2pNetwork(context: Context): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (net in cm.allNetworks) {
            val lp = cm.getLinkProperties(net) ?: continue
            val name = lp.interfaceName ?: continue
            if (name.startsWith("p2p")) {
                return net
            }
        }
        return null
    }
}
