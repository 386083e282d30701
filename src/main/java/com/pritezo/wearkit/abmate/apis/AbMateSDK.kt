/*
 * Defines the public entry point of the AbMate SDK: an interface that hands out the platform
 * objects and the device abilities, plus a nested Builder for settings and a companion object of
 * process-wide switches. Callers fill a Builder and call build(), which passes the builder object
 * itself to InternalSDK, so the implementation reads the builder's internal fields. The companion
 * values are mutable statics shared across the process. Two receive/send pairs give raw byte
 * streams for third-party payloads, and one pair is deprecated in favour of deviceAbility.
 */
package com.pritezo.wearkit.abmate.apis

import android.app.Application
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.apis.model.AbMateBuiltInFeatures
import com.pritezo.wearkit.abmate.internal.InternalSDK
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKException
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.connector.SppIOException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeoutException
import kotlin.Lazy
import kotlin.jvm.JvmStatic

interface AbMateSDK {

    val application: Application
    val processLifecycleObserver: ProcessLifecycleObserver
    val rxBleClient: RxBleClient

    val abMateManager: ABMateManager

    val connector: WKConnector
    val bluetoothHelper: BluetoothHelper
    val scanner: WKScanner
    val deviceAbility: WKDeviceAbility
    val finderAbility: WKFinderAbility
    val fileAbility: WKFileAbility
    val logAbility: WKLogAbility
    val otaAbility: WKOtaAbility
    val speechAiAbility: WKSpeechAiAbility

    @Deprecated(
        message = "Use deviceAbility.observeThirdPartyData() instead"
    )
    fun receiveStarBurstData(): Observable<ByteArray>

    fun receiveArtilleryPayData(): Observable<ByteArray>

    @Deprecated(
        message = "Use deviceAbility.sendThirdPartyData() instead"
    )
    fun sendStarBurstData(data: ByteArray): Completable

    fun sendArtilleryPayData(data: ByteArray): Completable

    fun release()

    /**
     * The three constructor arguments are required. Every other setting is optional and stays null
     * until its setter runs, except testStrictMode, which defaults to false.
     */
    class Builder(
        internal val application: Application,
        internal val processLifecycleObserver: ProcessLifecycleObserver,
        internal val dataShareManager: Lazy<DataShareManager>
    ) {
        internal var rxBleClient: RxBleClient? = null
        internal var testStrictMode: Boolean = false
        internal var testDeviceNameRegex: String? = null
        internal var builtInFeatures: AbMateBuiltInFeatures? = null
        internal var bluetoothHelper: BluetoothHelper? = null

        // Each setter stores its argument and returns the same Builder, so calls can be chained;
        // calling a setter twice keeps only the last value.
        fun setRxBleClient(rxBleClient: RxBleClient): Builder {
            this.rxBleClient = rxBleClient
            return this
        }

        fun setTestStrictMode(testStrictMode: Boolean): Builder {
            this.testStrictMode = testStrictMode
            return this
        }

        // Unlike the other setters, this one accepts null, so an earlier regex can be cleared
        // again.
        fun setTestDeviceNameRegex(testDeviceNameRegex: String?): Builder {
            this.testDeviceNameRegex = testDeviceNameRegex
            return this
        }

        fun setBuiltInFeatures(features: AbMateBuiltInFeatures): Builder {
            this.builtInFeatures = features
            return this
        }

        fun setBluetoothHelper(helper: BluetoothHelper): Builder {
            this.bluetoothHelper = helper
            return this
        }

        // Nothing is validated here, and build() can be called more than once, each time creating
        // a new InternalSDK from the same builder.
        fun build(): AbMateSDK {
            return InternalSDK(this)
        }

    }

    /**
     * These are static vars rather than constants, so a change made at runtime is visible to every
     * reader in the process, not just to one SDK instance.
     */
    companion object {
        /**
         * Skip authentication when connecting.
         */
        @JvmStatic
        var CONNECT_SKIP_AUTH = false

        /**
         * Production test mode.
         */
        @JvmStatic
        var PRODUCTION_TEST = false

        /**
         * Using BLE transport enable or disable.
         */
        @JvmStatic
        var BLE_CONNECTION = true

        /**
         * Battery level threshold for allowing OTA.
         */
        @JvmStatic
        var ALLOW_OTA_BATTERY = 10

        /**
         * Returns a newly built set of five exception classes: BLE, SDK, timeout, interruption and
         * SPP I/O failures; this method does not register it anywhere.
         */
        fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> {
            return setOf(
                BleException::class.java,
                WKException::class.java,
                TimeoutException::class.java,
                InterruptedException::class.java,
                SppIOException::class.java
            )
        }

        /**
         * These are compile-time constants, so code that uses them gets the number inlined.
         */
        const val COMPANY_ID_ZM = 0x4D5A
        const val COMPANY_ID_ZG = 0x475A
        const val COMPANY_ID_ZH = 0x485A
        const val COMPANY_ID_ZE = 0x455A
        const val COMPANY_ID_ZS = 0x535A
    }
}
