/*
 * Women's health settings held in one config that can be read, set and observed, with compat flags
 * for overall support and for reminder flags.
 */
package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKWomenHealthConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKWomenHealthAbility {

    interface Compat {
        val isSupport: Boolean
        val isSupportRemindFlags: Boolean
    }

    val compat: Compat

    val config: WKWomenHealthConfig

    fun setConfig(config: WKWomenHealthConfig): Completable

    fun observeConfig(replay: Boolean): Observable<WKWomenHealthConfig>

}
