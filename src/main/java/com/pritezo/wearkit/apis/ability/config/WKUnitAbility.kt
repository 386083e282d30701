package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKUnitConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

interface WKUnitAbility {

    interface Compat {
        /**
         * Whether the metric units of the config can be set separately
         */
        val isSupportSplitMetric: Boolean
    }

    val compat: Compat

    /**
     * Synchronous snapshot. observeConfig delivers later changes.
     */
    val config: WKUnitConfig

    /**
     * Attempt to sync the config to the device.
     * @return the new config, or empty if nothing is synced
     */
    fun syncConfig(config: WKUnitConfig): Maybe<WKUnitConfig>

    /**
     * Completes without returning a config. syncConfig instead yields the new config, or completes
     * empty when nothing is synced.
     */
    fun setConfig(config: WKUnitConfig): Completable

    fun observeConfig(replay: Boolean): Observable<WKUnitConfig>
}
