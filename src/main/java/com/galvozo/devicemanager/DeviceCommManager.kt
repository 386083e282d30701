package com.galvozo.devicemanager

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.galvozo.devicemanager.cmd.Request
import com.galvozo.devicemanager.cmd.payloadhandler.AIPicPayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.BooleanPayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.ByteToIntegerPayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.GlassVolumePayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.PayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.TlvResultPayloadHandler
import com.galvozo.devicemanager.models.AIPicPackage
import com.galvozo.devicemanager.models.GlassVolume
import java.io.ByteArrayOutputStream
import timber.log.Timber

/**
 * Runs the command protocol with the device.
 *
 * A command frame is a 5-byte header and up to 255 payload bytes:
 * `[seq][opcode][type][part][length] payload`, where seq counts 0..15, type is 1 for a request,
 * 2 for a response and 3 for a notification, and part is the frame's index in a split payload
 * with bit 7 set while more parts follow. A payload longer than [maxPayloadSize] goes out in parts.
 *
 * A response is matched to the oldest request still waiting with the same opcode, parsed by the
 * payload handler registered for that opcode and handed to the request's callback; a request that
 * gets no response within [requestTimeoutMs] is told so through onTimeout. Notifications go to the
 * callback registered for their opcode. Everything the device sends is handled on the main thread,
 * where the LiveData below are set.
 */
open class DeviceCommManager {

    interface RequestCallback {
        fun onComplete(request: Request, result: Any?)
        fun onTimeout(request: Request)
    }

    /** Told of each notification of the opcode it was registered for, with the parsed value. */
    interface NotificationCallback {
        fun onNotification(opcode: Byte, value: Any?)
    }

    /** The three volume levels, from the 0x8E reply and from the glasses when they change. */
    val currentVolume = MutableLiveData<GlassVolume>()

    /** The 0x8D reply: 0 when the glasses take no volume commands. */
    val isSupportVolumeControl = MutableLiveData<Int>()

    /** Packets of the AI picture, pushed after the camera was turned on in AI mode. */
    val aiPicPackage = MutableLiveData<AIPicPackage>()

    /** The glasses' work state, from the 0xF6 reply and from its pushes. */
    val glassWorkState = MutableLiveData<Int>()

    /** Payload bytes one frame carries; set from the link MTU. */
    @Volatile
    var maxPayloadSize: Int = DEFAULT_MAX_PAYLOAD

    @Volatile
    var requestTimeoutMs: Long = DEFAULT_TIMEOUT_MS

    /** Writes one frame to the link; null while there is none. */
    @Volatile
    var writer: ((ByteArray) -> Unit)? = null

    protected val mainHandler = Handler(Looper.getMainLooper())

    private class Pending(val request: Request, val callback: RequestCallback?, val timeout: Runnable)

    private val lock = Any()
    private var seq = 0
    private val pending = ArrayList<Pending>()
    private val responseHandlers = HashMap<Byte, Class<out PayloadHandler<*>>>()
    private val notificationHandlers = HashMap<Byte, Class<out PayloadHandler<*>>>()
    private val notificationCallbacks = HashMap<Byte, NotificationCallback>()
    private val partial = HashMap<Int, ByteArrayOutputStream>()

    init {
        responseHandlers[OP_IS_SUPPORT_VOLUME] = ByteToIntegerPayloadHandler::class.java
        responseHandlers[OP_CURRENT_VOLUME] = GlassVolumePayloadHandler::class.java
        responseHandlers[OP_FINDER] = BooleanPayloadHandler::class.java
        for (op in TLV_OPCODES) responseHandlers[op] = TlvResultPayloadHandler::class.java
        notificationHandlers[OP_CURRENT_VOLUME] = GlassVolumePayloadHandler::class.java
        notificationHandlers[OP_WORK_STATE] = ByteToIntegerPayloadHandler::class.java
        notificationHandlers[OP_AI_PICTURE] = AIPicPayloadHandler::class.java
    }

    fun sendRequest(request: Request) = sendRequest(request, null)

    /** Frames and sends [request]; [callback] hears its parsed reply, or its timeout. */
    fun sendRequest(request: Request, callback: RequestCallback?) {
        val out = writer
        val timeout = Runnable { expire(request) }
        val frames: List<ByteArray>
        synchronized(lock) {
            frames = frame(nextSeq(), request.opcode, TYPE_REQUEST, request.payload ?: ByteArray(0))
            pending.add(Pending(request, callback, timeout))
        }
        mainHandler.postDelayed(timeout, requestTimeoutMs)
        if (out == null) {
            Timber.tag(TAG).w("send %02x: no link", request.opcode)
            return
        }
        try {
            frames.forEach(out)
        } catch (e: Exception) {
            // A failed write is left to the timeout, which tells the caller as for a lost reply.
            Timber.tag(TAG).w(e, "send %02x failed", request.opcode)
        }
    }

    fun registerResponseCallable(opcode: Byte, handler: Class<out PayloadHandler<*>>) {
        synchronized(lock) { responseHandlers[opcode] = handler }
    }

    fun unregisterResponseCallable(opcode: Byte) {
        synchronized(lock) { responseHandlers.remove(opcode) }
    }

    fun registerNotificationCallback(opcode: Byte, handler: Class<out PayloadHandler<*>>, callback: NotificationCallback) {
        synchronized(lock) {
            notificationHandlers[opcode] = handler
            notificationCallbacks[opcode] = callback
        }
    }

    fun unregisterNotificationCallback(opcode: Byte) {
        synchronized(lock) {
            notificationHandlers.remove(opcode)
            notificationCallbacks.remove(opcode)
        }
    }

    fun hasNotificationCreator(opcode: Byte): Boolean = synchronized(lock) { notificationHandlers.containsKey(opcode) }

    fun hasNotificationCallback(opcode: Byte): Boolean = synchronized(lock) { notificationCallbacks.containsKey(opcode) }

    /** Drops every waiting request without a word to its callback, and any half-received payload. */
    open fun reset() {
        synchronized(lock) {
            pending.forEach { mainHandler.removeCallbacks(it.timeout) }
            pending.clear()
            partial.clear()
        }
    }

    /** One whole command frame from the device; handled on the main thread. */
    fun onFrame(frame: ByteArray) {
        if (Looper.myLooper() == Looper.getMainLooper()) handleFrame(frame) else mainHandler.post { handleFrame(frame) }
    }

    private fun handleFrame(frame: ByteArray) {
        if (frame.size < HEADER_SIZE) return
        val seqNo = frame[0].toInt() and 0x0F
        val opcode = frame[1]
        val type = frame[2].toInt()
        val part = frame[3].toInt() and 0xFF
        val length = frame[4].toInt() and 0xFF
        val body = frame.copyOfRange(HEADER_SIZE, minOf(frame.size, HEADER_SIZE + length))
        val key = (type shl 16) or ((opcode.toInt() and 0xFF) shl 8) or seqNo
        val payload = synchronized(lock) {
            val buffer = if (part and PART_INDEX_MASK == 0) ByteArrayOutputStream().also { partial[key] = it } else partial[key]
            if (buffer == null) return
            buffer.write(body)
            if (part and PART_MORE != 0) return
            partial.remove(key)
            buffer.toByteArray()
        }
        when (type) {
            TYPE_RESPONSE -> onResponse(opcode, payload)
            TYPE_NOTIFICATION -> onNotification(opcode, payload)
            else -> Timber.tag(TAG).w("frame type %d for %02x ignored", type, opcode)
        }
    }

    private fun onResponse(opcode: Byte, payload: ByteArray) {
        val waiting = synchronized(lock) {
            val index = pending.indexOfFirst { it.request.opcode == opcode }
            if (index < 0) null else pending.removeAt(index)
        }
        val handler = synchronized(lock) { responseHandlers[opcode] } ?: ByteToIntegerPayloadHandler::class.java
        val value = parse(handler, payload)
        publish(opcode, value)
        if (waiting == null) {
            Timber.tag(TAG).w("response %02x with no request", opcode)
            return
        }
        mainHandler.removeCallbacks(waiting.timeout)
        waiting.callback?.onComplete(waiting.request, value)
    }

    private fun onNotification(opcode: Byte, payload: ByteArray) {
        val (handler, callback) = synchronized(lock) { notificationHandlers[opcode] to notificationCallbacks[opcode] }
        val value = parse(handler ?: ByteToIntegerPayloadHandler::class.java, payload)
        publish(opcode, value)
        callback?.onNotification(opcode, value)
    }

    /** Keeps the LiveData in step with every reply and push that carries their values. */
    protected open fun publish(opcode: Byte, value: Any?) {
        when (opcode) {
            OP_CURRENT_VOLUME -> (value as? GlassVolume)?.let { currentVolume.value = it }
            OP_IS_SUPPORT_VOLUME -> (value as? Int)?.let { isSupportVolumeControl.value = it }
            OP_WORK_STATE -> (value as? Int)?.let { glassWorkState.value = it }
            OP_AI_PICTURE -> (value as? AIPicPackage)?.let { aiPicPackage.value = it }
        }
    }

    private fun expire(request: Request) {
        val waiting = synchronized(lock) {
            val index = pending.indexOfFirst { it.request === request }
            if (index < 0) null else pending.removeAt(index)
        } ?: return
        Timber.tag(TAG).w("request %02x timed out", request.opcode)
        waiting.callback?.onTimeout(request)
    }

    private fun nextSeq(): Int {
        val current = seq
        seq = (seq + 1) and 0x0F
        return current
    }

    /** The frames that carry [payload]: one, or more when it is longer than [maxPayloadSize]. */
    private fun frame(seqNo: Int, opcode: Byte, type: Int, payload: ByteArray): List<ByteArray> {
        val size = maxPayloadSize.coerceIn(1, MAX_FRAME_PAYLOAD)
        val count = maxOf(1, (payload.size + size - 1) / size)
        return (0 until count).map { index ->
            val from = index * size
            val to = minOf(payload.size, from + size)
            val more = if (index < count - 1) PART_MORE else 0
            byteArrayOf(
                (seqNo and 0x0F).toByte(),
                opcode,
                type.toByte(),
                ((index and PART_INDEX_MASK) or more).toByte(),
                (to - from).toByte(),
            ) + payload.copyOfRange(from, to)
        }
    }

    companion object {
        private const val TAG = "DeviceCommManager"

        const val TYPE_REQUEST = 1
        const val TYPE_RESPONSE = 2
        const val TYPE_NOTIFICATION = 3
        const val HEADER_SIZE = 5
        const val MAX_FRAME_PAYLOAD = 255
        const val DEFAULT_MAX_PAYLOAD = 20 - HEADER_SIZE
        const val DEFAULT_TIMEOUT_MS = 5_000L
        private const val PART_MORE = 0x80
        private const val PART_INDEX_MASK = 0x7F

        const val OP_FINDER: Byte = 0x2A
        const val OP_IS_SUPPORT_VOLUME: Byte = 0x8D.toByte()
        const val OP_CURRENT_VOLUME: Byte = 0x8E.toByte()
        const val OP_AI_PICTURE: Byte = 0xE3.toByte()
        const val OP_WORK_STATE: Byte = 0xF6.toByte()

        /** Opcodes whose requests carry TLV entries and whose replies answer each key. */
        val TLV_OPCODES = byteArrayOf(0x33, 0x35, 0x36, 0xF7.toByte(), 0xF8.toByte(), 0xFB.toByte(), 0xFC.toByte())

        /** Builds [handler] over [payload] and runs it; a handler that fails gives null. */
        @JvmStatic
        fun parse(handler: Class<out PayloadHandler<*>>, payload: ByteArray): Any? = try {
            handler.getConstructor(ByteArray::class.java).newInstance(payload).call()
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "%s failed", handler.simpleName)
            null
        }
    }
}
