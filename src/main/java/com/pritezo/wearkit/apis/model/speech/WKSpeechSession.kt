/*
 * Describes a live speech capture session: where it started, which scene it serves, which audio
 * source feeds it and how its audio is encoded. Callers subscribe to audio for byte chunks and end
 * the session through release, which defaults to Reason.NONE. Failures are reported as Exception
 * with an integer errorCode.
 */
package com.pritezo.wearkit.apis.model.speech

import com.pritezo.wearkit.apis.exception.WKException
import io.reactivex.rxjava3.core.Observable

interface WKSpeechSession {

    val origin: Origin

    val scene: Scene

    val source: Source

    val format: Format

    val isActive: Boolean

    fun audio(): Observable<ByteArray>

    fun release(reason: Reason = Reason.NONE)

    enum class Origin {
        DEVICE,
        APP,
    }

    /**
     * Each scene carries a fixed one-byte code, 0x00 to 0x08, held in value.
     */
    enum class Scene constructor(val value: Int) {
        CHAT(0x00),
        RECORD(0x01),
        CALL_RECORD(0x02),
        TRANSLATE(0x03),
        TAXI(0x04),
        DIAL(0x05),
        ASK(0x06),
        CHAT_TRANSLATE_SELF(0x07),
        CHAT_TRANSLATE_PEER(0x08),
    }

    enum class Source {
        PHONE_MIC,
        DEVICE_CMD,
        DEVICE_SCO,
    }

    sealed class Format {
        object PCM : Format()
        class OPUS(val frameSize: Int) : Format() {
            init {
                // Rejects a zero or negative frame size at construction, so OPUS(0) throws
                // IllegalArgumentException with no message.
                if (frameSize <= 0) throw IllegalArgumentException()
            }
        }
    }

    /**
     * Pairs an integer errorCode, one of the constants below or any other value, with an optional
     * message passed to WKException.
     */
    class Exception(val errorCode: Int, message: String? = null) : WKException(message) {
        companion object {
            /**
             * low battery
             */
            const val ERROR_BATTERY = 0x01

            /**
             * Incoming Call/Alarm etc
             */
            const val ERROR_INCOMING = 0x02

            const val ERROR_CONFLICT = 0xFC

            /**
             * device disconnected
             */
            const val ERROR_DISCONNECTED = 0xFD

            /**
             * app state error
             */
            const val ERROR_STATE = 0xFE

            /**
             * Unknown error
             */
            const val ERROR_UNKNOWN = 0xFF
        }
    }

    /**
     * 释放原因
     */
    enum class Reason(val value: Int) {
        /** 无原因 */
        NONE(0x00),

        /** 存储空间不足 */
        ERROR_STORAGE(0x01),

        /** 无录音权限 */
        ERROR_PERMISSION(0x02),

        UNKNOWN(0xFF)
    }
}
