/*
 * Runs a firmware update through the OtaManager library. init registers command 0xA3 as a
 * notification callback and 0xA0 as a response callable on the device comm manager, then startOta
 * loads the image and version. The library calls back here to send requests over that same comm
 * manager and to report progress, completion or errors, which go to the two caller-set lambdas.
 * Finishing or failing calls release, which unregisters both codes and drops the OtaManager, so
 * init must run again before the next update.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.galvozo.fota.OtaManager
import com.galvozo.fota.cmd.notification.OtaStateNotificationCallable
import com.galvozo.fota.cmd.response.OtaInfoResponseCallable
import java.io.File
import timber.log.Timber

class ABMateOTAManager : OtaManager.RequestDelegate, OtaManager.EventListener {
    private var otaManager: OtaManager? = null
    private var progressEvent: ((value: Int) -> Unit)? = null
    private var otaErrorEvent: ((value: Int) -> Unit)? = null
    private var abMateManager: ABMateManager? = null

    /**
     * An existing OtaManager is kept, and each registration is checked first so repeated calls
     * don't register twice. With a null manager every registration step is skipped and only the
     * OtaManager is built.
     */
    fun init(abMateManager: ABMateManager?) {
        this.abMateManager = abMateManager
        if (otaManager == null) {
            otaManager = OtaManager(this, this)
        }
        if (
            abMateManager?.repository?.deviceCommManager?.hasNotificationCreator(0xA3.toByte()) != true
        ) {
            abMateManager?.repository?.deviceCommManager?.registerNotificationCallback(0xA3.toByte(),
                OtaStateNotificationCallable::class.java,
                otaManager!!)
        }

        if (abMateManager?.repository?.deviceCommManager?.hasNotificationCallback(0xA0.toByte()) == true) {
            return
        }

        abMateManager?.repository?.deviceCommManager?.registerResponseCallable(0xA0.toByte(),
            OtaInfoResponseCallable::class.java)
    }

    fun setProgressEvent(progressEvent: ((value: Int) -> Unit)?) {
        this.progressEvent = progressEvent
    }

    fun setOtaErrorEvent(otaErrorEvent: ((value: Int) -> Unit)?) {
        this.otaErrorEvent = otaErrorEvent
    }

    /**
     * A read failure, or a missing OtaManager because init never ran or release already ran,
     * throws inside the try and returns without firing any event. A version string that fails to
     * parse leaves the firmware version unset, but the update still starts.
     */
    fun startOta(filePath: String, updateVersion: String) {
        val otaData: ByteArray?
        try {
            val file = File(filePath)
            otaData = file.readBytes()
            Log.d("startOta", "filePath: $filePath")
            otaManager!!.otaData = otaData
        } catch (e: Exception) {
            return
        }

        val parsedVersions = parseFirmwareVersion(updateVersion)
        if (parsedVersions != null) {
            otaManager!!.setFirmwareVersion(parsedVersions)
        }

        otaManager?.prepareToUpdate()
        otaManager?.startOTA()
    }

    override fun sendRequest(request: Request) {
        abMateManager?.repository?.deviceCommManager?.sendRequest(request)
    }

    override fun sendRequest(request: Request, requestCallback: DeviceCommManager.RequestCallback) {
        abMateManager?.repository?.deviceCommManager?.sendRequest(request, requestCallback)
    }

    /**
     * Packet size comes from the link's max payload size, and the !! throws if the comm manager is
     * unavailable.
     */
    override fun onOtaAllowUpdate(allowed: Boolean) {
        if (allowed) {
            otaManager!!.packetSize = abMateManager?.repository?.deviceCommManager?.maxPayloadSize!!
            otaManager!!.startOTA()
        }
    }

    override fun onOtaStart() {
    }

    /**
     * 100 is held back here, so callers receive it only from onOtaFinish.
     */
    override fun onOtaProgress(progress: Int) {
        if (progress != 100) {
            progressEvent?.invoke(progress)
        }

        Log.d("startOta", "progress: $progress")
    }

    override fun onOtaPause() {

    }

    override fun onOtaContinue() {

    }

    override fun onOtaFinish() {
        progressEvent?.invoke(100)
        release()
    }

    /**
     * Release runs before the error lambda, so the listener sees the OTA state already torn down.
     */
    override fun onOtaError(errorCode: Int) {
        Timber.tag("otaError---").d(errorCode.toString())
        release()
        otaErrorEvent?.invoke(errorCode)
    }

    fun release() {
        abMateManager?.repository?.deviceCommManager?.unregisterResponseCallable(0xA0.toByte())
        abMateManager?.repository?.deviceCommManager?.unregisterNotificationCallback(0xA3.toByte())
        if (otaManager != null) {
            otaManager!!.reset()
            otaManager = null
        }
    }

    private fun parseFirmwareVersion(versionString: String): Int? {
        if (versionString.isEmpty()) return null
        val parts = versionString.split(Regex("\\.")).dropLastWhile { it.isEmpty() }.toTypedArray()

        // 必须有4个版本号
        if (parts.size != 4) return null

        try {
            val a = parts[0].toInt()
            val b = parts[1].toInt()
            val c = parts[2].toInt()
            val d = parts[3].toInt()

            // 校验负数检查
            if ((a or b or c or d) < 0) return null

            // 校验范围检查
            if (a > 0xFF || b > 0xFF || c > 0xFF || d > 0xFF) return null

            // 组合成32位整数（0xAABBCCDD）
            return (a shl 24) or (b shl 16) or (c shl 8) or d
        } catch (e: NumberFormatException) {
            return null
        }
    }
}
