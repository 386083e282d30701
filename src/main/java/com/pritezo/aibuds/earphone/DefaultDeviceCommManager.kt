package com.pritezo.aibuds.earphone

import androidx.lifecycle.MutableLiveData
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.payloadhandler.PayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.TlvCommonResponsePayloadHandler
import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber

/**
 * The device link of the glasses: splits what the BLE link delivers into command frames (handed to
 * [DeviceCommManager]), AI frames (the AI SDK's data) and payment-auth packets, and answers device
 * info: each entry of a device info reply (see [DeviceInfoRequest]) goes to the callback registered
 * for its type.
 */
class DefaultDeviceCommManager : DeviceCommManager() {

    private class InfoCallback<T>(val handler: Class<out PayloadHandler<T>>, val callback: (T?) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        fun deliver(value: ByteArray) = callback(DeviceCommManager.parse(handler, value) as T?)
    }

    private val parser = PacketParser()
    private val infoCallbacks = HashMap<Byte, InfoCallback<*>>()
    private val requiredInfoTypes = LinkedHashSet<Byte>()
    private val aiKitSupport = MutableLiveData<Int>()
    private val starBurstData = PublishSubject.create<ByteArray>().toSerialized()
    private val artilleryPayData = PublishSubject.create<ByteArray>().toSerialized()

    init {
        registerResponseCallable(DeviceInfoRequest.OPCODE, TlvCommonResponsePayloadHandler::class.java)
    }

    fun aiKitSupport(): MutableLiveData<Int> = aiKitSupport

    /** Sizes frames to the link: an ATT payload is the MTU less 3 bytes, less the frame header. */
    fun setMaxPacketSize(mtu: Int) {
        maxPayloadSize = (mtu - 3 - HEADER_SIZE).coerceIn(1, MAX_FRAME_PAYLOAD)
    }

    fun <T> registerDeviceInfoCallback(type: Byte, handler: Class<out PayloadHandler<T>>, callback: (T?) -> Unit) {
        synchronized(infoCallbacks) { infoCallbacks[type] = InfoCallback(handler, callback) }
    }

    fun unregisterDeviceInfoCallback(type: Byte) {
        synchronized(infoCallbacks) { infoCallbacks.remove(type) }
    }

    /** Adds [type] to those [queryDeviceInfo] asks for. */
    fun addRequiredCallbackInfoType(type: Byte) {
        synchronized(infoCallbacks) { requiredInfoTypes.add(type) }
    }

    /** Asks for every required info type in one request; nothing is sent when none is required. */
    fun queryDeviceInfo() {
        val types = synchronized(infoCallbacks) { requiredInfoTypes.toList() }
        if (types.isEmpty()) return
        val request = DeviceInfoRequest(types.first())
        types.drop(1).forEach { request.requireInfo(it) }
        sendRequest(request)
    }

    /** Bytes as the BLE link delivered them. */
    fun onDataReceived(data: ByteArray) {
        if (AICmdUtils.isPayAuthCmd(data)) {
            artilleryPayData.onNext(data)
            return
        }
        parser.feedData(data).forEach { frame ->
            if (AICmdUtils.isAICmd(frame)) {
                starBurstData.onNext(frame.copyOfRange(AI_HEADER_SIZE, frame.size - AI_TAIL_SIZE))
            } else {
                onFrame(frame)
            }
        }
    }

    /** Data for the AI SDK, sent as one AI frame. */
    fun sendAiData(data: ByteArray): Boolean = sendRaw(AICmdUtils.assembleAICmd(data))

    /** Bytes written to the link as they are; false when there is no link. */
    fun sendRaw(data: ByteArray): Boolean {
        val out = writer ?: return false
        out(data)
        return true
    }

    fun receiveStarBurstData(): Observable<ByteArray> = starBurstData.hide()

    fun receiveArtilleryPayData(): Observable<ByteArray> = artilleryPayData.hide()

    override fun reset() {
        super.reset()
        parser.reset()
    }

    override fun publish(opcode: Byte, value: Any?) {
        super.publish(opcode, value)
        if (opcode != DeviceInfoRequest.OPCODE) return
        @Suppress("UNCHECKED_CAST")
        val entries = value as? Map<Byte, Any?> ?: return
        for ((type, raw) in entries) {
            val info = synchronized(infoCallbacks) { infoCallbacks[type] }
            if (info == null) {
                Timber.tag(TAG).d("device info %02x not asked for", type)
                continue
            }
            info.deliver(raw as? ByteArray ?: ByteArray(0))
        }
    }

    private companion object {
        const val TAG = "DefaultDeviceCommManager"
        const val AI_HEADER_SIZE = 5
        const val AI_TAIL_SIZE = 2
    }
}
