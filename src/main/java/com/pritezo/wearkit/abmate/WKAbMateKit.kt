/*
 * Kit objects are made only through Builder, which collects the built-in feature flags and hands
 * them with the BLE client, lifecycle observer and Bluetooth helper to an AbMateSDK builder. After
 * that, each kit getter simply reads the matching member of that SDK on every call.
 */
package com.pritezo.wearkit.abmate

import android.app.Application
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.abmate.apis.model.AbMateBuiltInFeatures
import com.pritezo.wearkit.abmate.internal.ability.base.InternalBatteryAbility
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.ability.base.WKBatteryAbility
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.provider.WKProvider
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver

/**
 * The kit for AB_MATE glasses: the connector, the scanner and the abilities of the [AbMateSDK]
 * under it, which [rawSDK] gives for the device's own commands. The glasses report no battery, so
 * [batteryAbility] never answers.
 */
class WKAbMateKit private constructor(private val sdk: AbMateSDK) {

    /**
     * Gives callers the same SDK instance the kit delegates to.
     */
    val rawSDK: AbMateSDK get() = sdk

    val application: Application get() = sdk.application

    val connector: WKConnector get() = sdk.connector

    val scanner: WKScanner get() = sdk.scanner

    val deviceAbility: WKDeviceAbility get() = sdk.deviceAbility

    val finderAbility: WKFinderAbility get() = sdk.finderAbility

    val fileAbility: WKFileAbility get() = sdk.fileAbility

    val logAbility: WKLogAbility get() = sdk.logAbility

    val otaAbility: WKOtaAbility get() = sdk.otaAbility

    val speechAiAbility: WKSpeechAiAbility get() = sdk.speechAiAbility

    /**
     * Made once per kit here instead of taken from the SDK like the other abilities.
     */
    val batteryAbility: WKBatteryAbility = InternalBatteryAbility()

    val deviceType: WKDeviceType get() = WKDeviceType.AB_MATE

    /**
     * Delegates to the SDK's static set of exception types.
     */
    fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> = AbMateSDK.rxJavaPluginsIgnoreExceptions()

    /**
     * Releases the SDK; the kit holds nothing else to free.
     */
    fun release() = sdk.release()

    class Builder(
        val application: Application,
        private val processLifecycleObserver: ProcessLifecycleObserver,
        private val rxBleClient: RxBleClient,
    ) {
        // Each setter swaps in a copy with one flag changed, so the last call for a flag wins and
        // only the value at build time reaches the SDK.
        private var features = AbMateBuiltInFeatures()

        val deviceType: WKDeviceType get() = WKDeviceType.AB_MATE

        /** Sets the glasses' clock on each connect (on unless turned off). */
        fun setAutoSetTime(enabled: Boolean) = apply { features = features.copy(autoSetTime = enabled) }

        // Stored as autoSetLanguage in the features passed to the SDK at build.
        fun setAutoSetLanguage(enabled: Boolean) = apply { features = features.copy(autoSetLanguage = enabled) }

        /** [providers] are for kits whose devices need them; AB_MATE glasses take none. */
        @Suppress("UNCHECKED_CAST")
        fun build(
            dataShareManager: Lazy<out DataShareManager>,
            providers: Array<WKProvider>,
            bluetoothHelper: BluetoothHelper,
        ): WKAbMateKit {
            // The Lazy is cast unchecked from its out-projected type; providers is not read.
            val sdk = AbMateSDK.Builder(application, processLifecycleObserver, dataShareManager as Lazy<DataShareManager>)
                .setRxBleClient(rxBleClient)
                .setBuiltInFeatures(features)
                .setBluetoothHelper(bluetoothHelper)
                .build()
            // The private constructor means the kit only comes from here.
            return WKAbMateKit(sdk)
        }
    }
}
