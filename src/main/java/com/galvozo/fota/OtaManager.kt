/*
 * Runs the update as a chain of callbacks. The 0xA0 reply sets allowed, and startOTA sends the
 * first part. Each accepted part's onComplete advances offset and sends the next, so only one data
 * request is outstanding at a time. The volatile flags sending, paused and inFlight gate sendNext.
 * A continued push resumes the chain only while no part is waiting for its reply.
 */
package com.galvozo.fota

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.galvozo.fota.cmd.notification.OtaStateNotificationCallable
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Sends a firmware image to the device over the command link.
 *
 * [prepareToUpdate] asks the device (0xA0: version, size) whether it takes the image; its status
 * reaches [EventListener.onOtaAllowUpdate]. [startOTA] then sends the image in parts of [packetSize]
 * bytes (0xA1: offset, data), each after the device accepted the one before, and ends with 0xA2.
 * The device pushes its state on 0xA3 (see [OtaStateNotificationCallable]): finished, failed with
 * an [OtaError] code, paused or continued.
 */
class OtaManager(
    private val requestDelegate: RequestDelegate,
    private val eventListener: EventListener,
) : DeviceCommManager.NotificationCallback {

    interface RequestDelegate {
        fun sendRequest(request: Request)
        fun sendRequest(request: Request, requestCallback: DeviceCommManager.RequestCallback)
    }

    interface EventListener {
        fun onOtaAllowUpdate(allowed: Boolean)
        fun onOtaStart()
        fun onOtaProgress(progress: Int)
        fun onOtaPause()
        fun onOtaContinue()
        fun onOtaFinish()
        fun onOtaError(errorCode: Int)
    }

    /**
     * The image to send; prepareToUpdate and startOTA do nothing while it is null, and its size
     * goes into the 0xA0 request.
     */
    var otaData: ByteArray? = null

    /** Bytes of image in one data request, offset included. */
    var packetSize: Int = DEFAULT_PACKET_SIZE

    /**
     * Written as the first four bytes of the 0xA0 payload, so it must be set before
     * prepareToUpdate.
     */
    private var firmwareVersion = 0
    @Volatile private var allowed = false
    @Volatile private var sending = false
    @Volatile private var paused = false
    @Volatile private var offset = 0
    /**
     * True from a data request's send until its reply or timeout; it stops a continued push from
     * sending a second copy of a part already out.
     */
    @Volatile private var inFlight = false

    fun setFirmwareVersion(version: Int) {
        firmwareVersion = version
    }

    fun prepareToUpdate() {
        val data = otaData ?: return
        allowed = false
        // Eight bytes, little-endian: version, then image size. A 100 000-byte image puts A0 86 01
        // 00 in bytes 4 to 7.
        val payload = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(firmwareVersion).putInt(data.size).array()
        requestDelegate.sendRequest(OtaRequest(OP_INFO, payload), object : DeviceCommManager.RequestCallback {
            override fun onComplete(request: Request, result: Any?) {
                val status = result as? Int
                // Only status 0 allows the update. A non-null, non-zero status is reported as an
                // error code before the refusal. A null result refuses without an error.
                allowed = status == 0
                if (!allowed && status != null) eventListener.onOtaError(status)
                eventListener.onOtaAllowUpdate(allowed)
            }

            override fun onTimeout(request: Request) {
                eventListener.onOtaAllowUpdate(false)
            }
        })
    }

    /** Starts sending once the device allowed it; before that, and while sending, it does nothing. */
    fun startOTA() {
        if (!allowed || sending || otaData == null) return
        sending = true
        // Each start sends from byte 0, whatever offset an earlier run reached.
        offset = 0
        eventListener.onOtaStart()
        sendNext()
    }

    override fun onNotification(opcode: Byte, value: Any?) {
        // A null or non-array value is ignored. An array from OtaStateNotificationCallable always
        // has two entries, so state[1] is there even when the device sent no code.
        val state = value as? IntArray ?: return
        when (state[0]) {
            OtaStateNotificationCallable.STATE_FINISHED -> {
                sending = false
                eventListener.onOtaFinish()
            }
            OtaStateNotificationCallable.STATE_ERROR -> fail(state[1])
            OtaStateNotificationCallable.STATE_PAUSED -> {
                paused = true
                eventListener.onOtaPause()
            }
            OtaStateNotificationCallable.STATE_CONTINUED -> {
                paused = false
                eventListener.onOtaContinue()
                // Resumes only while a transfer is active and no part is waiting for its reply;
                // otherwise the pending reply's onComplete continues the chain.
                if (sending && !inFlight) sendNext()
            }
        }
    }

    fun reset() {
        sending = false
        allowed = false
        paused = false
        offset = 0
    }

    private fun sendNext() {
        val data = otaData ?: return
        // While paused, the chain stops here until a continued push calls sendNext again.
        if (!sending || paused) return
        // Once every byte has been accepted, 0xA2 goes out with no callback; only the finished
        // push reports completion.
        if (offset >= data.size) {
            requestDelegate.sendRequest(OtaRequest(OP_END, ByteArray(0)))
            return
        }
        // Image bytes per part are packetSize minus the 4-byte offset, and at least 1. With 128
        // that is 124, so a 300-byte image goes as 124, 124 and 52 bytes at offsets 0, 124 and
        // 248.
        val chunk = (packetSize - OFFSET_SIZE).coerceAtLeast(1)
        val end = minOf(data.size, offset + chunk)
        val payload = ByteBuffer.allocate(OFFSET_SIZE + end - offset).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(offset).put(data, offset, end - offset).array()
        inFlight = true
        requestDelegate.sendRequest(OtaRequest(OP_DATA, payload), object : DeviceCommManager.RequestCallback {
            override fun onComplete(request: Request, result: Any?) {
                inFlight = false
                // Any reply other than the Int 0 stops the transfer. A null or non-Int result is
                // reported as the wrong-data-length code.
                if (result != 0) {
                    fail((result as? Int) ?: OtaError.ERROR_CODE_WRONG_DATA_LEN)
                    return
                }
                offset = end
                // Percent of bytes accepted, using integer division: 124 of 300 gives 41.
                eventListener.onOtaProgress(offset * 100 / data.size)
                sendNext()
            }

            override fun onTimeout(request: Request) {
                inFlight = false
                // A lost reply stops the transfer with the wrong-sequence-number code.
                fail(OtaError.ERROR_CODE_WRONG_SEQ_NUM)
            }
        })
    }

    private fun fail(code: Int) {
        sending = false
        eventListener.onOtaError(code)
    }

    private class OtaRequest(opcode: Byte, private val body: ByteArray) : Request(opcode) {
        override fun getPayload(): ByteArray = body
    }

    private companion object {
        const val OP_INFO: Byte = 0xA0.toByte()
        const val OP_DATA: Byte = 0xA1.toByte()
        const val OP_END: Byte = 0xA2.toByte()
        const val OFFSET_SIZE = 4
        const val DEFAULT_PACKET_SIZE = 128
    }
}
