/*
 * Builds and recognises AI frames laid out as 0x55 0xAA, sequence byte, length byte, 0x00,
 * payload, 0xA5 0x5A, and spots payment-auth frames by fixed bytes.
 */
package com.pritezo.aibuds.earphone

class AICmdUtils {
    companion object {
        private var seqId = 0

        // 判断是否是AI指令
        fun isAICmd(data: ByteArray): Boolean {
            return data.size >= 7 && data[0] == 0x55.toByte() && data[1] == 0xAA.toByte() && data[data.size - 2] == 0xA5.toByte() && data[data.size - 1] == 0x5A.toByte()
        }

        // 组装AI指令
        fun assembleAICmd(cmd: ByteArray): ByteArray {
            // seqId is shared by all callers and truncates to one byte, so 256 goes out as 0, and
            // a payload over 255 bytes wraps its length byte.
            val seq = seqId++
            return byteArrayOf(
                0x55, 0xAA.toByte(), seq.toByte()
            ) + byteArrayOf(cmd.size.toByte(), 0x00) + cmd + byteArrayOf(0xA5.toByte(), 0x5A)
        }

        // 判断是否是支付认证指令
        fun isPayAuthCmd(data: ByteArray): Boolean {
            if (data.size < 7) {
                return false
            }
            return data[1] == 0xF5.toByte() && data[5] == 0xAA.toByte() && data[6] == 0xBB.toByte()
        }
    }
}
