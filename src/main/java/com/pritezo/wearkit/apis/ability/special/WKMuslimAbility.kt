package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.apis.model.special.WKHijriDate
import com.pritezo.wearkit.apis.model.special.WKHijriHoliday
import com.pritezo.wearkit.apis.model.special.WKPrayerInfo
import com.pritezo.wearkit.apis.model.special.WKPrayerSwitch
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Muslims Prayer,Qibla,Hijri
 */
interface WKMuslimAbility {

    /**
     * Prayer, Qibla and Hijri have separate flags, so check the matching one before calling
     * setPrayer, setQibla or setHijri.
     */
    interface Compat {
        /**
         * Prayer switch state can be both observed and requested, and both return the same
         * List<WKPrayerSwitch> shape.
         */
        fun isSupportPrayer(): Boolean
        fun isSupportQibla(): Boolean
        fun isSupportHijri(): Boolean
    }

    fun getCompat(): Compat

    /**
     * Set Prayer
     */
    fun setPrayer(info: WKPrayerInfo): Completable

    /**
     * Observe muslim messages from the device
     */
    fun observeMuslimMessage(): Observable<Int>

    /**
     * Set Qibla
     *
     * @param degrees Qibla direction in degrees
     * @param distance Qibla distance
     */
    fun setQibla(degrees: Int, distance: Int): Completable

    /**
     * Set hijri the currentDate of Hijri, and list of Hijri holiday
     */
    fun setHijri(current: WKHijriDate, holidays: List<WKHijriHoliday>): Completable

    /**
     * Observe Prayer On/Off State
     */
    fun observePrayerSwitch(): Observable<List<WKPrayerSwitch>>

    /**
     * Request Prayer On/Off State
     */
    fun requestPrayerSwitch(): Single<List<WKPrayerSwitch>>
}
