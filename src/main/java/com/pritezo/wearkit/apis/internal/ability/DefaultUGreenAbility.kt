/*
 * Answers the config and DanMu calls on devices without them: each call returns an already failed
 * Completable or Single holding a new WKUnsupportedException, so the failure reaches the
 * subscriber, not the caller.
 */
package com.pritezo.wearkit.apis.internal.ability

import com.pritezo.wearkit.apis.ability.b2b.UGreenAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.b2b.UGreenConfig
import com.pritezo.wearkit.apis.model.b2b.UGreenDanMu
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/** For devices without it: every call fails with WKUnsupportedException. */
class DefaultUGreenAbility : UGreenAbility {
    override fun setConfig(config: UGreenConfig): Completable = Completable.error(WKUnsupportedException())

    override fun requestConfig(): Single<UGreenConfig> = Single.error(WKUnsupportedException())

    override fun addDanMu(items: List<UGreenDanMu>): Completable = Completable.error(WKUnsupportedException())

    override fun clearDanMu(type: Int): Completable = Completable.error(WKUnsupportedException())

    /**
     * isSupportDanMu is fixed at false, so callers can skip addDanMu and clearDanMu before they
     * fail.
     */
    override val compat: UGreenAbility.Compat = object : UGreenAbility.Compat {
        override val isSupportDanMu: Boolean = false
    }
}
