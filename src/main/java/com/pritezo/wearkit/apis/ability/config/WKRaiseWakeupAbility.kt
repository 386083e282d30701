/*
 * Raise-to-wake settings held as a time range config that can be read, set and observed. isSupport
 * defaults to true, while period support must be declared.
 */
package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKRaiseWakeupAbility {

    interface Compat {
        val isSupport: Boolean get() = true
        val isSupportPeriod: Boolean
    }

    val compat: Compat

    val config: WKTimeRangeConfig

    fun setConfig(config: WKTimeRangeConfig): Completable

    fun observeConfig(replay: Boolean): Observable<WKTimeRangeConfig>
}
