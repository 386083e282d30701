/*
 * Defines device control and data sync for a wearable. Reset, reboot and shutdown are single
 * commands that complete when done. Device info can be read as a current value or observed as a
 * stream. The sync members of ISyncAbility are restated here, and a full sync first asks which
 * types are supported, then passes all of them to one vararg request.
 */
package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.WKThirdPartyData
import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface WKDeviceAbility : ISyncAbility {

    /**
     * Reset device
     */
    fun reset(): Completable

    /**
     * Reboot device
     */
    fun reboot(): Completable

    /**
     * Shutdown device
     */
    fun shutdown(): Completable

    /**
     * Observe device info
     * @param replay current info
     */
    fun observeDeviceInfo(replay: Boolean): Observable<WKDeviceInfo>

    /**
     * Get current properties of device info
     */
    val deviceInfo: WKDeviceInfo

    /**
     * Send some third-party data, unsupported by default
     */
    fun sendThirdPartyData(data: WKThirdPartyData): Completable = Completable.error(WKUnsupportedException())

    /**
     * Observe third-party data
     */
    fun observeThirdPartyData(): Observable<WKThirdPartyData> = Observable.never()

    override fun getSyncTypes(): Single<IntArray>

    override fun syncData(timeProvider: WKSyncTimeProvider): Observable<WKSyncData> {
        // The supported type array is spread into the vararg overload, so one request covers every
        // type the device reports.
        return getSyncTypes().flatMapObservable { syncData(timeProvider, *it) }
    }

    override fun syncData(timeProvider: WKSyncTimeProvider, vararg types: Int): Observable<WKSyncData>

    @Deprecated("Use syncData instead")
    override fun syncItem(type: Int, timeProvider: WKSyncTimeProvider): Single<WKSyncData> {
        // The provider chooses the start and end seconds for this type, and they are forwarded
        // unchanged to the three-argument overload.
        val range = timeProvider.getRange(type)
        return syncItem(type, range.startTimestampSeconds, range.endTimestampSeconds)
    }

    @Deprecated("Use syncData instead")
    override fun syncItem(
        type: Int,
        startTimestampSeconds: Long,
        endTimestampSeconds: Long
    ): Single<WKSyncData>

    override val isSyncing: Boolean

    override fun observeSyncState(): Observable<Int>
}
