/*
 * Declares the central kit an app holds for one wearable type. It gives the connector and scanner,
 * the Bluetooth manager and adapter, and the hosting Application. It also exposes one ability
 * object per feature area, from alarms and weather to dials, files and health data, plus a partner
 * group under b2b. A kit is made through the nested Builder, whose build receives a lazily created
 * DataShareManager, an array of WKProvider and a BluetoothHelper; that DataShareManager type is
 * exposed again as dataSharer.
 */
package com.pritezo.wearkit.apis

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import androidx.annotation.Keep
import com.pritezo.wearkit.apis.ability.b2b.B2b
import com.pritezo.wearkit.apis.ability.base.WKAlarmAbility
import com.pritezo.wearkit.apis.ability.base.WKBatteryAbility
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.ability.base.WKContactsAbility
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.apis.ability.base.WKLanguageAbility
import com.pritezo.wearkit.apis.ability.base.WKMediaAbility
import com.pritezo.wearkit.apis.ability.base.WKNotificationAbility
import com.pritezo.wearkit.apis.ability.base.WKRemindAbility
import com.pritezo.wearkit.apis.ability.base.WKTimeAbility
import com.pritezo.wearkit.apis.ability.base.WKWeatherAbility
import com.pritezo.wearkit.apis.ability.config.WKDndAbility
import com.pritezo.wearkit.apis.ability.config.WKFunctionAbility
import com.pritezo.wearkit.apis.ability.config.WKRaiseWakeupAbility
import com.pritezo.wearkit.apis.ability.config.WKUnitAbility
import com.pritezo.wearkit.apis.ability.config.WKWomenHealthAbility
import com.pritezo.wearkit.apis.ability.data.WKActivityAbility
import com.pritezo.wearkit.apis.ability.data.WKBloodOxygenAbility
import com.pritezo.wearkit.apis.ability.data.WKBloodPressureAbility
import com.pritezo.wearkit.apis.ability.data.WKHeartRateAbility
import com.pritezo.wearkit.apis.ability.data.WKPressureAbility
import com.pritezo.wearkit.apis.ability.data.WKSportAbility
import com.pritezo.wearkit.apis.ability.data.WKTemperatureAbility
import com.pritezo.wearkit.apis.ability.dial.WKDialAbility
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.ability.file.WKAlbumAbility
import com.pritezo.wearkit.apis.ability.file.WKEBookAbility
import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.ability.file.WKLocationMapAbility
import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.ability.file.WKMusicAbility
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.apis.ability.file.WKSportUIAbility
import com.pritezo.wearkit.apis.ability.special.WKAIAbility
import com.pritezo.wearkit.apis.ability.special.WKBusinessCardAbility
import com.pritezo.wearkit.apis.ability.special.WKLockAbility
import com.pritezo.wearkit.apis.ability.special.WKMuslimAbility
import com.pritezo.wearkit.apis.ability.special.WKPaymentCodeAbility
import com.pritezo.wearkit.apis.ability.special.WKWorldClockAbility
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.provider.WKProvider
import com.pritezo.wearkit.base.BluetoothHelper
import io.reactivex.rxjava3.core.Observable

/**
 * WearKit core kit
 */
interface WKWearKit {

    /**
     * Connector
     */
    val connector: WKConnector

    /**
     * Both the stream and getRawSDK are typed Any, so callers must cast to the concrete SDK class
     * themselves.
     */
    @Keep
    fun observeRawSDK(): Observable<Any>

    @Keep
    fun getRawSDK(): Any

    /**
     * Bluetooth Manager
     */
    @get:Keep
    val bluetoothManager: BluetoothManager

    @get:Keep
    val bluetoothAdapter: BluetoothAdapter

    /**
     * Monitor bluetooth open and close.
     * @param replay True means with the latest value replay (when observe).
     */
    @Keep
    fun observeAdapterEnabled(replay: Boolean): Observable<Boolean>

    /**
     * Bluetooth is currently on
     */
    @get:Keep
    val isAdapterEnabled: Boolean

    @get:Keep
    val application: Application

    /**
     * Release the resources used.
     */
    fun release()

    /**
     * proxyKit is itself a WKWearKit, so every member declared here is reachable through it as
     * well.
     */
    @get:Keep
    val proxyKit: WKWearKit

    /**
     * AI abilities
     */
    @get:Keep
    val aiAbility: WKAIAbility

    /**
     * Alarm abilities
     */
    @get:Keep
    val alarmAbility: WKAlarmAbility

    /**
     * Device abilities
     */
    @get:Keep
    val deviceAbility: WKDeviceAbility

    /**
     * Remind abilities
     */
    @get:Keep
    val remindAbility: WKRemindAbility

    /**
     * Files abilities
     */
    @get:Keep
    val fileAbility: WKFileAbility

    /**
     * Camera abilities
     */
    @get:Keep
    val cameraAbility: WKCameraAbility

    @get:Keep
    val otaAbility: WKOtaAbility

    @get:Keep
    val musicAbility: WKMusicAbility

    /**
     * Same type that Builder.build receives wrapped in a Lazy.
     */
    @get:Keep
    val dataSharer: DataShareManager

    /**
     * Important logs can be uploaded here.
     */
    @get:Keep
    val logAbility: WKLogAbility

    @get:Keep
    val scanner: WKScanner

    /**
     * battery abilities
     */
    @get:Keep
    val batteryAbility: WKBatteryAbility

    @get:Keep
    val languageAbility: WKLanguageAbility

    @get:Keep
    val unitAbility: WKUnitAbility

    /**
     * The deprecated prayerAbility below also returns this object.
     */
    @get:Keep
    val muslimAbility: WKMuslimAbility

    /**
     * Compatible with old [WKMuslimAbility]
     */
    @Deprecated(
        "Use muslimAbility instead",
        ReplaceWith("muslimAbility"),
        DeprecationLevel.WARNING
    )
    /**
     * Its default getter forwards to muslimAbility on every read, so implementations need not
     * override it; DeprecationLevel.WARNING makes callers get a compiler warning, not an error.
     */
    val prayerAbility: WKMuslimAbility
        get() = muslimAbility

    @get:Keep
    val lockAbility: WKLockAbility

    @get:Keep
    val businessCardAbility: WKBusinessCardAbility

    @get:Keep
    val paymentCodeAbility: WKPaymentCodeAbility

    @get:Keep
    val weatherAbility: WKWeatherAbility

    @get:Keep
    val dndAbility: WKDndAbility

    /**
     * dialAbility and dialStyleAbility both come from the ability.dial package.
     */
    @get:Keep
    val dialAbility: WKDialAbility

    @get:Keep
    val dialStyleAbility: WKDialStyleAbility

    @get:Keep
    val locationMapAbility: WKLocationMapAbility

    @get:Keep
    val speechAiAbility: WKSpeechAiAbility

    @get:Keep
    val worldClockAbility: WKWorldClockAbility

    /**
     * From here through temperatureAbility the types come from the ability.data package, except
     * sportUIAbility, which is from ability.file with otaAbility and musicAbility.
     */
    @get:Keep
    val activityAbility: WKActivityAbility

    @get:Keep
    val sportAbility: WKSportAbility

    @get:Keep
    val sportUIAbility: WKSportUIAbility

    @get:Keep
    val heartRateAbility: WKHeartRateAbility

    @get:Keep
    val bloodPressureAbility: WKBloodPressureAbility

    @get:Keep
    val bloodOxygenAbility: WKBloodOxygenAbility

    @get:Keep
    val pressureAbility: WKPressureAbility

    @get:Keep
    val temperatureAbility: WKTemperatureAbility

    @get:Keep
    val mediaAbility: WKMediaAbility

    @get:Keep
    val timeAbility: WKTimeAbility

    @get:Keep
    val contactsAbility: WKContactsAbility

    @get:Keep
    val notificationAbility: WKNotificationAbility

    @get:Keep
    val eBookAbility: WKEBookAbility

    @get:Keep
    val finderAbility: WKFinderAbility

    /**
     * womenHealthAbility, functionAbility and raiseWakeupAbility come from ability.config, like
     * unitAbility and dndAbility.
     */
    @get:Keep
    val womenHealthAbility: WKWomenHealthAbility

    @get:Keep
    val functionAbility: WKFunctionAbility

    @get:Keep
    val raiseWakeupAbility: WKRaiseWakeupAbility

    @get:Keep
    val albumAbility: WKAlbumAbility

    /**
     * Groups the partner-specific abilities; see B2b for which ones have defaults.
     */
    @get:Keep
    val b2b: B2b

    /**
     * build takes a Kotlin Lazy, so the DataShareManager is created only when its value is first
     * read. The out variance lets a Lazy of any DataShareManager subtype be passed.
     */
    @Keep
    interface Builder {

        @get:Keep
        val deviceType: WKDeviceType

        @get:Keep
        val application: Application

        /**
         * Build WKWearKit
         */
        @Keep
        fun build(dataShareManager: Lazy<out DataShareManager>,
                  providers: Array<WKProvider>,
                  bluetoothHelper: BluetoothHelper): WKWearKit
    }

    /**
     * Being on the companion, SYNC_DATA_TOKEN_ENABLED is one process-wide value shared by all
     * kits, not a per-instance setting; it starts true.
     */
    companion object {

        /**
         * Default is enabled,
         * you can set false to disable.
         */
        @Keep
        var SYNC_DATA_TOKEN_ENABLED = true
    }

    /**
     * Get the set of RxJava exception classes to ignore.
     */
    fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>>
}
