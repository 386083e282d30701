/*
 * Gets, sets and watches the device's function configuration; getConfig answers at once, while
 * setConfig and observeConfig are asynchronous.
 */
package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKFunctionConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKFunctionAbility {
    fun getConfig(): WKFunctionConfig

    fun setConfig(config: WKFunctionConfig): Completable

    fun observeConfig(replay: Boolean): Observable<WKFunctionConfig>
}
