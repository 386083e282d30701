package com.pritezo.wearkit.base.ota

import android.content.Context
import android.net.Uri
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32

/**
 * Sends a firmware file over an [OtaIoAdapter], one packet at a time, each answered by the device
 * before the next goes: start `[0x01][size]`, data `[0x02][offset][bytes]`, end `[0x03][crc32]`
 * (numbers 4 bytes little-endian). An answer echoes the command byte and carries a status byte, 0
 * for accepted. Emits the percentage sent.
 */
class OtaSender private constructor(
    private val context: Context,
    private val io: OtaIoAdapter,
) {

    fun sendOtaFile(uri: Uri): Observable<Int> = Observable.defer {
        val image = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: return@defer Observable.error<Int>(IOException("Cannot read $uri"))
        val crc = CRC32().apply { update(image) }.value.toInt()
        val offsets = (image.indices step BLOCK_SIZE).toList()
        val start = exchange(CMD_START, le(image.size))
        val blocks = Observable.fromIterable(offsets).concatMapSingle { offset ->
            val end = minOf(image.size, offset + BLOCK_SIZE)
            exchange(CMD_DATA, le(offset) + image.copyOfRange(offset, end)).map { end * 99 / maxOf(1, image.size) }
        }
        val finish = exchange(CMD_END, le(crc)).map { 100 }
        start.ignoreElement().andThen(blocks).concatWith(finish)
            .takeUntil(io.observeState().filter { !it }.flatMap { Observable.error<Boolean>(IOException("Link lost")) })
    }.subscribeOn(Schedulers.io())

    /** Sends one packet and waits for the device's answer to it. */
    private fun exchange(command: Byte, body: ByteArray): Single<Int> {
        val answer = io.receivePacket()
            .filter { it.isNotEmpty() && it[0] == command }
            .firstOrError()
            .timeout(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .map { packet ->
                val status = if (packet.size > 1) packet[1].toInt() and 0xFF else 0
                if (status != 0) throw IOException("OTA command $command refused: $status")
                status
            }
        return answer.doOnSubscribe { io.sendPacket(byteArrayOf(command) + body) }
    }

    private fun le(value: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

    companion object {
        private const val CMD_START: Byte = 0x01
        private const val CMD_DATA: Byte = 0x02
        private const val CMD_END: Byte = 0x03
        private const val BLOCK_SIZE = 512
        private const val ANSWER_TIMEOUT_SECONDS = 10L

        @JvmStatic
        fun newInstance(context: Context, io: OtaIoAdapter): OtaSender = OtaSender(context.applicationContext, io)
    }
}
