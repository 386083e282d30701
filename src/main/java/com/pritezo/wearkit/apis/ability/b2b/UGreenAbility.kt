/*
 * Declares the UGreen calls: setConfig and requestConfig move one UGreenConfig each way, addDanMu
 * sends a list of UGreenDanMu items, and clearDanMu removes the data matching an Int type.
 */
package com.pritezo.wearkit.apis.ability.b2b

import androidx.annotation.Keep
import com.pritezo.wearkit.apis.model.b2b.UGreenConfig
import com.pritezo.wearkit.apis.model.b2b.UGreenDanMu
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface UGreenAbility {

    @Keep
    fun setConfig(config: UGreenConfig): Completable

    @Keep
    fun requestConfig(): Single<UGreenConfig>

    /**
     * @param items List of UGreenDanMu
     */
    @Keep
    fun addDanMu(items: List<UGreenDanMu>): Completable

    /**
     * @param type 需要删除的数据对应的标识
     */
    @Keep
    fun clearDanMu(type: Int): Completable

    /**
     * isSupportDanMu reports support for addDanMu and clearDanMu.
     */
    @get:Keep
    val compat: Compat

    @Keep
    interface Compat {
        /**
         * Whether to support danmu
         */
        @get:Keep
        val isSupportDanMu: Boolean
    }
}
