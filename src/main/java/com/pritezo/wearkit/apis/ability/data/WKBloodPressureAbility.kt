/*
 * Declares the blood pressure feature contract. Compat reports which features the device supports.
 * A monitor config can be read directly, set through a Completable, or observed as a stream.
 * measureRealtime streams BloodPressureItem readings for a given number of seconds.
 */
package com.pritezo.wearkit.apis.ability.data

import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKBloodPressureAbility {

    /**
     * Capabilities and compatibility of [WKBloodPressureAbility]
     */
    interface Compat {
        fun isSupport(): Boolean
        fun isSupportMonitorConfig(): Boolean
        fun isSupportMeasure(): Boolean
        fun isSupportTimeAcrossDays(): Boolean
        fun isSupportTimePeriod(): Boolean
        fun isSupportTimeInterval(): Boolean
    }

    /**
     * Get the compat of [WKBloodPressureAbility]
     */
    fun getCompat(): Compat


    /**
     * Read synchronously, while changes go through setMonitorConfig and are pushed to
     * observeMonitorConfig subscribers.
     */
    val monitorConfig: WKMonitorConfig

    /**
     * Sets the blood pressure [WKMonitorConfig]
     */
    fun setMonitorConfig(config: WKMonitorConfig): Completable


    fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig>


    fun measureRealtime(durationSeconds: Int): Observable<BloodPressureItem>

}
