package com.pritezo.wearkit.apis.ability.data

import com.pritezo.wearkit.apis.model.config.WKHRVConfig
import com.pritezo.wearkit.apis.model.config.WKHeartRateAlarmConfig
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Builds on the blood pressure ability's monitor config and measuring, and adds max threshold, HRV
 * and alarm settings, each with its own Compat flag.
 */
interface WKHeartRateAbility {

    /**
     * Capabilities and compatibility of [WKHeartRateAbility]
     */
    interface Compat {
        fun isSupport(): Boolean
        fun isSupportMonitorConfig(): Boolean
        fun isSupportMeasure(): Boolean
        fun isSupportTimeAcrossDays(): Boolean
        fun isSupportTimePeriod(): Boolean
        fun isSupportTimeInterval(): Boolean
        fun isSupportMaxThreshold(): Boolean
        fun isSupportMinValueConfig(): Boolean
        fun isSupportHRV(): Boolean
        fun isSupportAlarmConfig(): Boolean
    }

    /**
     * Get the compat of [WKHeartRateAbility]
     */
    fun getCompat(): Compat

    /**
     * Sets the heart rate [WKMonitorConfig]
     */
    fun setMonitorConfig(config: WKMonitorConfig): Completable


    /**
     * Get and setup heart rate max threshold
     *
     * Default value is [DEFAULT_HEART_RATE_THRESHOLD]
     *
     */
    fun getMaxThreshold(): Int

    /**
     * Counterpart of getMaxThreshold, which reports DEFAULT_HEART_RATE_THRESHOLD until another
     * value is set. Success or failure arrives through the Completable.
     */
    fun setMaxThreshold(value: Int): Completable

    /**
     * The heart rate [WKMonitorConfig]
     */
    val monitorConfig: WKMonitorConfig

    fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig>

    /**
     * The HRV(Heart Rate Variability) [WKHRVConfig]
     *
     * see: [Compat.isSupportHRV]
     */
    fun getHRVConfig(): Single<WKHRVConfig>

    /**
     * Counterpart of getHRVConfig, which is fetched as a Single rather than held as a property.
     * Check Compat.isSupportHRV before calling.
     */
    fun setHRVConfig(config: WKHRVConfig): Completable

    /**
     * The heart rate alarm [WKHeartRateAlarmConfig]
     *
     * see: [Compat.isSupportAlarmConfig]
     */
    fun getAlarmConfig(): WKHeartRateAlarmConfig

    /**
     * Stream form of getAlarmConfig. replay chooses whether a subscriber first receives the value
     * already held.
     */
    fun observeAlarmConfig(replay: Boolean): Observable<WKHeartRateAlarmConfig>

    fun setAlarmConfig(config: WKHeartRateAlarmConfig): Completable


    /**
     * Periodically measure the heart rate in real-time for a specified duration.
     *
     * @param durationSeconds: a duration to measure.
     */
    fun measureRealtime(durationSeconds: Int): Observable<Int>


    /**
     * 220 is the value getMaxThreshold reports when no other threshold has been set.
     */
    companion object {
        /**
         * Default heart rate threshold
         */
        const val DEFAULT_HEART_RATE_THRESHOLD = 220
    }
}
