/*
 * Answers the QR code calls on devices without them: each call returns an already failed
 * Completable or Single holding a new WKUnsupportedException, so the failure reaches the
 * subscriber rather than being thrown at the call.
 */
package com.pritezo.wearkit.apis.internal.ability

import com.pritezo.wearkit.apis.ability.b2b.TitanAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.base.utils.FixedHashMap
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/** For devices without it: every call fails with WKUnsupportedException. */
class DefaultTitanAbility : TitanAbility {
    override fun setQrCode(map: FixedHashMap<String, String>): Completable = Completable.error(WKUnsupportedException())

    override fun requestQrCode(): Single<FixedHashMap<String, String>> = Single.error(WKUnsupportedException())

    override val compat: TitanAbility.Compat = object : TitanAbility.Compat {
        override val isSupportQrCode: Boolean = false
    }
}
