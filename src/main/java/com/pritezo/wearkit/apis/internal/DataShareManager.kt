/*
 * Storage layer for synced health data that abilities share with one another. It covers sleep,
 * sport, activity, heart rate, pressure, HRV, blood oxygen, blood pressure and temperature. Each
 * save returns a Completable and each query a Single, and nearly every call is keyed by a
 * WKSyncSource and a retainDays count. Queries also take a startTime and endTime range. release
 * takes no arguments and applies to the manager as a whole rather than to one data type.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.apis.model.data.WKHRVDaily
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSportRecord
import com.pritezo.wearkit.apis.model.data.WKSportSummary
import com.pritezo.wearkit.apis.model.data.WKSyncSource
import com.pritezo.wearkit.base.model.data.BloodOxygenItem
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import com.pritezo.wearkit.base.model.data.HRVItem
import com.pritezo.wearkit.base.model.data.HeartRateItem
import com.pritezo.wearkit.base.model.data.PressureItem
import com.pritezo.wearkit.base.model.data.TemperatureItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

//Define the data sharing methods between abilities
interface DataShareManager {

    /**
     * Sleep is saved as raw items but can only be read back as daily statistics through
     * getSleepDaily; this interface has no raw sleep getter.
     */
    fun saveSleep(source: WKSyncSource, retainDays: Int, items: List<WKSleepItem>): Completable

    /**
     * Query algorithm sleep data by wkAlgorithm condition, performing daily sleep statistics.
     */
    fun getSleepDaily(
        source: WKSyncSource, retainDays: Int,
        startTime: Long, endTime: Long,
        wkAlgorithm: WKSleepAlgorithm,
    ): Single<List<WKSleepDaily>>

    /**
     * The heartUpdate flag is passed alongside the records; none of the other save methods takes
     * an extra flag like it.
     */
    fun saveSport(
        source: WKSyncSource, retainDays: Int,
        records: List<WKSportRecord>, heartUpdate: Boolean,
    ): Completable

    fun getSport(
        source: WKSyncSource,
        retainDays: Int,
        startTime: Long,
        endTime: Long,
    ): Single<List<WKSportRecord>>

    /**
     * Same parameters as getSport, but it returns WKSportSummary entries instead of full records.
     */
    fun getSportSummary(
        source: WKSyncSource,
        retainDays: Int,
        startTime: Long,
        endTime: Long,
    ): Single<List<WKSportSummary>>

    fun saveActivity(source: WKSyncSource, retainDays: Int, activityItems: List<WKActivityItem>): Completable

    fun getActivity(source: WKSyncSource, retainDays: Int, startTime: Long, endTime: Long): Single<List<WKActivityItem>>

    /**
     * Unlike getActivity, this takes no retainDays and returns one aggregated WKActivityItem
     * instead of a list.
     */
    fun getActivityTotal(source: WKSyncSource, startTime: Long, endTime: Long): Single<WKActivityItem>


    fun saveHeartRate(source: WKSyncSource, retainDays: Int, heartRateItems: List<HeartRateItem>): Completable

    fun getHeartRate(source: WKSyncSource, retainDays: Int, startTime: Long, endTime: Long): Single<List<HeartRateItem>>

    fun savePressure(source: WKSyncSource, retainDays: Int, pressureItems: List<PressureItem>): Completable

    fun getPressure(source: WKSyncSource, retainDays: Int, startTime: Long, endTime: Long): Single<List<PressureItem>>

    /**
     * HRV has two save paths, raw items here and daily summaries below, but only the daily form
     * can be read back, through getHRVDaily.
     */
    fun saveHRVItems(source: WKSyncSource, retainDays: Int, hrvItems: List<HRVItem>): Completable

    fun saveHRVSummary(source: WKSyncSource, retainDays: Int, hrvDailyItems: List<WKHRVDaily>): Completable

    fun getHRVDaily(source: WKSyncSource, retainDays: Int, startTime: Long, endTime: Long): Single<List<WKHRVDaily>>

    fun saveBloodOxygen(source: WKSyncSource, retainDays: Int, items: List<BloodOxygenItem>): Completable

    fun getBloodOxygen(source: WKSyncSource, retainDays: Int, startTime: Long, endTime: Long): Single<List<BloodOxygenItem>>

    fun saveBloodPressure(source: WKSyncSource, retainDays: Int, items: List<BloodPressureItem>): Completable

    fun getBloodPressure(
        source: WKSyncSource,
        retainDays: Int,
        startTime: Long,
        endTime: Long,
    ): Single<List<BloodPressureItem>>

    fun saveTemperature(
        source: WKSyncSource,
        retainDays: Int,
        items: List<TemperatureItem>,
    ): Completable

    fun getTemperature(
        source: WKSyncSource,
        retainDays: Int,
        startTime: Long,
        endTime: Long,
    ): Single<List<TemperatureItem>>

    /**
     * The only member with no source, retention or time arguments.
     */
    fun release()
}
