/*
 * Stub WKFunctionAbility: getConfig returns a new default WKFunctionConfig on each call, setConfig
 * completes without storing anything, and observeConfig never emits.
 */
package com.pritezo.wearkit.abmate.internal.ability.config

import com.pritezo.wearkit.apis.ability.config.WKFunctionAbility
import com.pritezo.wearkit.apis.model.config.WKFunctionConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class InternalFunctionAbility : WKFunctionAbility {

    override fun getConfig(): WKFunctionConfig {
        return WKFunctionConfig()
    }

    override fun setConfig(config: WKFunctionConfig): Completable {
        return Completable.complete()
    }

    /**
     * The replay flag is ignored, and the stream never emits or terminates.
     */
    override fun observeConfig(replay: Boolean): Observable<WKFunctionConfig> {
        return Observable.never()
    }
}
