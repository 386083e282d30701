/*
 * Implements the battery ability with streams that never emit, complete or fail, so subscribers to
 * the battery request or change stream simply wait.
 */
package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKBatteryAbility
import com.pritezo.wearkit.apis.model.WKBattery
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class InternalBatteryAbility : WKBatteryAbility {
    override fun requestBattery(): Single<WKBattery> {
        return Single.never()
    }

    override fun observeBatteryChange(): Observable<WKBattery> {
        return Observable.never()
    }
}
