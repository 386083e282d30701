/*
 * Declares the alarm-clock contract. Alarms are fetched as one list, replaced with setAlarms, and
 * watched through a stream of whole lists.
 */
package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.WKAlarm
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * AlarmClock
 */
interface WKAlarmAbility {

    interface Compat {
        val isSupportType: Boolean
        val alarmMaxNumber: Int
        val labelMaxBytes: Int
    }

    /**
     * Reports the device's alarm limits, which apply when building the list for setAlarms.
     */
    val compat: Compat

    fun requestAlarms(): Single<List<WKAlarm>>

    fun setAlarms(alarms: List<WKAlarm>): Completable

    fun observeAlarmsChange(): Observable<List<WKAlarm>>

}
