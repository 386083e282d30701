/*
 * Do-not-disturb settings held as a time range. Compat tells whether the feature, and ranges
 * crossing midnight, are supported; the config can be read, set and observed.
 */
package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKDndAbility {

    interface Compat {
        val isSupport: Boolean
        val isSupportTimeAcrossDays: Boolean
    }

    val compat: Compat

    val config: WKTimeRangeConfig

    fun setConfig(config: WKTimeRangeConfig): Completable

    fun observeConfig(replay: Boolean): Observable<WKTimeRangeConfig>
}
