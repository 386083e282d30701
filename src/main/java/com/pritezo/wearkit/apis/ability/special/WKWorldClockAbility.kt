/*
 * Reads and sets the device world clock list. Compat gives the maximum number of clocks the device
 * accepts, and a maximum of zero means world clocks are unsupported.
 */
package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.apis.model.special.WKWorldClock
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface WKWorldClockAbility {

    /**
     * A list passed to setClocks should hold no more clocks than getWorldClockMaxNumber returns.
     */
    interface Compat {

        /**
         * 这里获取到的是设备支持的世界时钟的最大个数，这意味着如果这里返回 0 ,表明设备不支持世界时钟
         *
         * @return 世界时钟的最大个数
         */
        fun getWorldClockMaxNumber(): Int

        /**
         * 是否支持世界时钟
         */
        @Deprecated("If getWorldClockMaxNumber()>0, it means support.")
        fun isSupport(): Boolean
    }

    /**
     * 获取兼容对象
     */
    fun getCompat(): Compat

    /**
     * 请求设备上的世界时钟列表
     */
    fun requestClocks(): Single<List<WKWorldClock>>

    /**
     * 设置世界时钟列表
     */
    fun setClocks(list: MutableList<WKWorldClock>): Completable
}
