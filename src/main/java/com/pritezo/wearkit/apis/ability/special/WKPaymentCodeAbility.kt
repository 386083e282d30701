package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.base.utils.FixedHashMap
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * The map has the same FixedHashMap<String, String> shape as WKBusinessCardAbility. Per the set
 * doc, it carries payCardId and payCardValue entries.
 */
interface WKPaymentCodeAbility {

    interface Compat {
        fun isSupport(): Boolean
    }

    fun getCompat(): Compat

    /**
     * Set paymentCode
     *
     * @param map       The payment card data is sent in the form of payCardId and payCardValue, and the map key of the currently sent payCardValue is passed
     */
    fun set(map: FixedHashMap<String, String>): Completable

    /**
     * Request paymentCode
     */
    fun request(): Single<FixedHashMap<String, String>>
}
