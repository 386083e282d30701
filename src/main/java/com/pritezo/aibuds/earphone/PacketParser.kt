/*
 * Reassembles frames from a byte stream that arrives in arbitrary pieces, keeping leftover bytes
 * in a fixed 8 KiB buffer between calls. feedData copies input in, flips to read mode, lets
 * parseInto extract every complete AI or command frame, then compacts the remainder back into
 * write mode. parseInto resynchronises by discarding one byte whenever the front bytes do not form
 * a valid header or tail. Both public methods are synchronized on the instance.
 */
package com.pritezo.aibuds.earphone

import java.nio.ByteBuffer
import kotlin.math.min

/**
 * 分包组帧：
 * - AI 包（55 AA + 1 字节 + LenH LenL + 数据 + A5 5A）
 * - 命令包（index 2 的类型为 01/02/03，长度用低字节 at index 4：总长 = CMD_HEADER_SIZE + data[4]）
 *
 * 循环：累积→解析→消费完整→compact→再解析，保证多包单次 feed 时全部取出。
 */
class PacketParser {

    private val buffer = ByteBuffer.allocate(MAX_BUFFER_SIZE)

    @Synchronized
    fun reset() {
        buffer.clear()
    }

    @Synchronized
    fun feedData(data: ByteArray): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        var offset = 0
        do {
            // A full buffer with nothing parsable is discarded entirely so copying can continue.
            if (buffer.remaining() == 0) buffer.clear()
            val toCopy = min(buffer.remaining(), data.size - offset)
            if (toCopy > 0) {
                buffer.put(data, offset, toCopy)
                offset += toCopy
            }
            buffer.flip()
            parseInto(result)
            buffer.compact()
        } while (offset < data.size)
        return result
    }

    private fun parseInto(result: MutableList<ByteArray>) {
        // Five bytes are needed before any check, which also covers the AI length bytes at indexes
        // 3 and 4.
        while (buffer.remaining() >= CMD_HEADER_SIZE) {
            if (isAiHeader()) {
                val aiLen = payloadLengthAi()
                if (aiLen > MAX_AI_PAYLOAD) {
                    buffer.get()
                    continue
                }
                // Example: LenH 0x00 and LenL 0x10 give 16, so the frame is 23 bytes with the tail
                // at relative indexes 21 and 22.
                val totalLen = aiLen + AI_FRAME_OVERHEAD // 55 AA + 1 字节 + LenH LenL + data + A5 5A
                if (buffer.remaining() >= totalLen) {
                    if (isAiTail(totalLen)) {
                        result.add(take(totalLen))
                        continue
                    }
                    buffer.get()
                    continue
                }
                // An incomplete frame stays in the buffer until more data is fed.
                break
            }
            if (isCmdHeader()) {
                // 命令包：长度仅 1 字节（index 4）
                val payloadLen = peek(4).toInt() and 0xFF
                // No tail check here; for example, data[4] of 0x0A gives a 15-byte frame, and the
                // largest possible is 260.
                val totalLen = CMD_HEADER_SIZE + payloadLen
                if (buffer.remaining() >= totalLen) {
                    result.add(take(totalLen))
                    continue
                }
                break
            }
            // Neither header matches, so one byte is skipped and scanning resumes.
            buffer.get()
        }
    }

    /** 从当前读位置起取第 offset 字节（不移动 position）。 */
    private fun peek(offset: Int): Byte = buffer.get(buffer.position() + offset)

    private fun take(need: Int): ByteArray {
        val out = ByteArray(need)
        buffer.get(out)
        return out
    }

    private fun isAiHeader(): Boolean {
        return peek(0) == AI_HEADER_0 && peek(1) == AI_HEADER_1
    }

    /** AI 包长度：[3]=LenH, [4]=LenL → ((LenH&0xFF)<<8)|(LenL&0xFF)。 */
    private fun payloadLengthAi(): Int {
        val high = peek(3).toInt() and 0xFF
        val low = peek(4).toInt() and 0xFF
        return (high shl 8) or low
    }

    private fun isAiTail(totalLen: Int): Boolean {
        val p = buffer.position()
        return buffer.get(p + totalLen - 2) == AI_TAIL_0 &&
            buffer.get(p + totalLen - 1) == AI_TAIL_1
    }

    /**
     * 命令包：首字节 (b0 & 0x70)==0，且第 3 字节（index 2）为 01/02/03。
     */
    private fun isCmdHeader(): Boolean {
        val b0 = peek(0).toInt() and 0xFF
        // Bits 4 to 6 of the first byte must be clear.
        if ((b0 and 0x70) != 0) return false
        return peek(2) == 0x01.toByte() || peek(2) == 0x02.toByte() || peek(2) == 0x03.toByte()
    }

    companion object {
        private const val CMD_HEADER_SIZE = 5 // 命令包头长度，长度字节位于 index 4
        private const val AI_FRAME_OVERHEAD = 7 // 头(2) + 1 字节 + 长度(2) + 尾(2)
        const val MAX_BUFFER_SIZE = 8 * 1024
        private const val MAX_AI_PAYLOAD = 4096
        private const val AI_HEADER_0: Byte = 0x55.toByte()
        private const val AI_HEADER_1: Byte = 0xAA.toByte()
        private const val AI_TAIL_0: Byte = 0xA5.toByte()
        private const val AI_TAIL_1: Byte = 0x5A.toByte()
        private const val SEQ_RESERVED_MASK = 0x70 // 首字节 & 0x70 == 0 才为命令包
    }
}
