/*
 * Sets and reads the device business card as a FixedHashMap of string pairs, where set returns a
 * Completable and request a Single of that map.
 */
package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.base.utils.FixedHashMap
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface WKBusinessCardAbility {

    interface Compat {
        fun isSupport(): Boolean
    }

    fun getCompat(): Compat

    /**
     * Set businessCard
     */
    fun set(map: FixedHashMap<String, String>): Completable

    /**
     * Request businessCard
     */
    fun request(): Single<FixedHashMap<String, String>>
}
