package com.pritezo.aibuds.earphone

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.payloadhandler.BooleanPayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.ByteArrayPayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.ByteToIntegerPayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.ByteToStringPayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.CameraOtaStatePayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.PayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.TlvCommonResponsePayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.WifiDirectAddressPayloadHandler
import com.galvozo.devicemanager.models.CameraOtaStateMode
import com.galvozo.utils.ParserUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * What the glasses told about themselves and what they push, kept for the abilities: device info
 * (asked once the link is up), the Wi-Fi transfer state, the camera's OTA state, finder messages
 * and the AI voice stream.
 */
class ABMateRepository(val deviceCommManager: DefaultDeviceCommManager) {

    val deviceFirmwareVersion: LiveData<Int> = MutableLiveData()
    val glassDeviceModel: LiveData<String> = MutableLiveData()
    val wifiSupport: LiveData<Int> = MutableLiveData()
    val aiChatSupport: LiveData<Int> = MutableLiveData()
    val aiKitSupport: LiveData<Int> get() = deviceCommManager.aiKitSupport()
    val isSupportOpus: LiveData<Int> = MutableLiveData()
    val supportCallRecord: LiveData<Boolean> = MutableLiveData()
    val glassAbility: LiveData<ByteArray> = MutableLiveData()
    val cameraOtaState: LiveData<CameraOtaStateMode> = MutableLiveData(CameraOtaStateMode.getDefault())

    private val wifiConfigStateSubject = PublishSubject.create<Int>().toSerialized()
    private val wifiDirectAddressSubject = BehaviorSubject.createDefault("")
    private val wifiFileAddressSubject = BehaviorSubject.createDefault("")
    private val wifiRtspAddressSubject = BehaviorSubject.createDefault("")
    private val finderSubject = PublishSubject.create<Byte>().toSerialized()
    private val chatStateSubject = PublishSubject.create<Int>().toSerialized()
    private val recordDataSubject = PublishSubject.create<ByteArray>().toSerialized()

    /** The Wi-Fi state the glasses push: 1 their hotspot is up, 2 Wi-Fi Direct is up; 0, 4, 5 failed. */
    val wifiConfigState: Observable<Int> = wifiConfigStateSubject.hide()

    /** Latest values, "" until the glasses tell them for the current Wi-Fi session. */
    val wifiDirectAddress: Observable<String> = wifiDirectAddressSubject.hide()
    val wifiFileAddress: Observable<String> = wifiFileAddressSubject.hide()
    val wifiRtspAddress: Observable<String> = wifiRtspAddressSubject.hide()

    val finderMessage: Observable<Byte> = finderSubject.hide()

    init {
        info(INFO_FIRMWARE_VERSION, ByteArrayPayloadHandler::class.java) { set(deviceFirmwareVersion, it?.let(ParserUtils::getValue)) }
        info(INFO_DEVICE_MODEL, ByteToStringPayloadHandler::class.java) { set(glassDeviceModel, it) }
        info(INFO_WIFI_SUPPORT, ByteToIntegerPayloadHandler::class.java) { set(wifiSupport, it) }
        info(INFO_AI_CHAT_SUPPORT, ByteToIntegerPayloadHandler::class.java) { set(aiChatSupport, it) }
        info(INFO_OPUS_SUPPORT, ByteToIntegerPayloadHandler::class.java) { set(isSupportOpus, it) }
        info(INFO_CALL_RECORD_SUPPORT, BooleanPayloadHandler::class.java) { set(supportCallRecord, it) }
        info(INFO_GLASS_ABILITY, ByteArrayPayloadHandler::class.java) { set(glassAbility, it) }

        notify(OP_WIFI_STATE, TlvCommonResponsePayloadHandler::class.java) { value ->
            @Suppress("UNCHECKED_CAST")
            val entries = value as? Map<Byte, Any?> ?: return@notify
            // The addresses come before the state, so a waiter woken by the state finds them set.
            (entries[WIFI_DIRECT_ADDRESS] as? ByteArray)?.let { wifiDirectAddressSubject.onNext(text(WifiDirectAddressPayloadHandler::class.java, it)) }
            (entries[WIFI_FILE_ADDRESS] as? ByteArray)?.let { wifiFileAddressSubject.onNext(text(ByteToStringPayloadHandler::class.java, it)) }
            (entries[WIFI_RTSP_ADDRESS] as? ByteArray)?.let { wifiRtspAddressSubject.onNext(text(ByteToStringPayloadHandler::class.java, it)) }
            (entries[WIFI_STATE] as? ByteArray)?.takeIf { it.isNotEmpty() }?.let { wifiConfigStateSubject.onNext(it[0].toInt() and 0xFF) }
        }
        notify(OP_CAMERA_OTA_STATE, CameraOtaStatePayloadHandler::class.java) { set(cameraOtaState, it as? CameraOtaStateMode) }
        notify(OP_FINDER, ByteToIntegerPayloadHandler::class.java) { (it as? Int)?.let { code -> finderSubject.onNext(code.toByte()) } }
        notify(OP_AI_CHAT_STATE, ByteToIntegerPayloadHandler::class.java) { (it as? Int)?.let(chatStateSubject::onNext) }
        notify(OP_AI_RECORD_DATA, ByteArrayPayloadHandler::class.java) { (it as? ByteArray)?.let(recordDataSubject::onNext) }
    }

    /** Asks the glasses for everything above that device info carries. */
    fun requestDeviceInfo() = deviceCommManager.queryDeviceInfo()

    /** Forgets the camera OTA state of an earlier run. */
    fun resetQzOta() = set(cameraOtaState, CameraOtaStateMode.getDefault())

    /** Forgets the Wi-Fi addresses of an earlier session, before a new one is asked for. */
    fun resetWifi() {
        wifiDirectAddressSubject.onNext("")
        wifiFileAddressSubject.onNext("")
        wifiRtspAddressSubject.onNext("")
    }

    fun observeSpeechAiRecordData(): Observable<ByteArray> = recordDataSubject.hide()

    fun observeSpeechAiChatState(): Observable<Int> = chatStateSubject.hide()

    fun receiveStarBurstData(): Observable<ByteArray> = deviceCommManager.receiveStarBurstData()

    fun receiveArtilleryPayData(): Observable<ByteArray> = deviceCommManager.receiveArtilleryPayData()

    private fun <T> info(type: Byte, handler: Class<out PayloadHandler<T>>, callback: (T?) -> Unit) {
        deviceCommManager.registerDeviceInfoCallback(type, handler, callback)
        deviceCommManager.addRequiredCallbackInfoType(type)
    }

    private fun notify(opcode: Byte, handler: Class<out PayloadHandler<*>>, callback: (Any?) -> Unit) {
        deviceCommManager.registerNotificationCallback(opcode, handler, object : DeviceCommManager.NotificationCallback {
            override fun onNotification(opcode: Byte, value: Any?) = callback(value)
        })
    }

    private fun text(handler: Class<out PayloadHandler<String>>, bytes: ByteArray): String =
        DeviceCommManager.parse(handler, bytes) as? String ?: ""

    /** Sets on the main thread, posts from any other; a null value is not set. */
    private fun <T> set(data: LiveData<T>, value: T?) {
        val target = data as MutableLiveData<T>
        if (value == null) return
        if (Looper.myLooper() == Looper.getMainLooper()) target.value = value else target.postValue(value)
    }

    companion object {
        /** Device info types (see DeviceInfoRequest); 0xA0 is the AI kit support, 0xFF the MTU. */
        const val INFO_FIRMWARE_VERSION: Byte = 0x01
        const val INFO_DEVICE_MODEL: Byte = 0x02
        const val INFO_AI_KIT_SUPPORT: Byte = 0xA0.toByte()
        const val INFO_AI_CHAT_SUPPORT: Byte = 0xA1.toByte()
        const val INFO_OPUS_SUPPORT: Byte = 0xA2.toByte()
        const val INFO_CALL_RECORD_SUPPORT: Byte = 0xA3.toByte()
        const val INFO_GLASS_ABILITY: Byte = 0xA4.toByte()
        const val INFO_WIFI_SUPPORT: Byte = 0xA5.toByte()
        const val INFO_MTU: Byte = 0xFF.toByte()

        /** Notifications the glasses push. */
        const val OP_FINDER: Byte = 0x2A
        const val OP_AI_CHAT_STATE: Byte = 0xB0.toByte()
        const val OP_AI_RECORD_DATA: Byte = 0xB2.toByte()
        const val OP_WIFI_STATE: Byte = 0xE6.toByte()
        const val OP_CAMERA_OTA_STATE: Byte = 0xEE.toByte()

        /** Keys of the Wi-Fi state push. */
        const val WIFI_STATE: Byte = 1
        const val WIFI_DIRECT_ADDRESS: Byte = 2
        const val WIFI_FILE_ADDRESS: Byte = 3
        const val WIFI_RTSP_ADDRESS: Byte = 4
    }
}
