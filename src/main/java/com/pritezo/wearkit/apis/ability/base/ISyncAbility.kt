package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.WKTimestampRange
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Contract for pulling recorded data from a device by type, either all supported types at once or
 * a chosen set.
 */
interface ISyncAbility {

    /**
     * Get supported types for [syncData]
     * @see [WKSyncData]
     */
    fun getSyncTypes(): Single<IntArray>

    /**
     * Sync data of all types returned by [getSyncTypes]
     *
     * @param timeProvider provide start & end time for each type when making sync request
     */
    fun syncData(timeProvider: WKSyncTimeProvider): Observable<WKSyncData> {
        // Supported types are fetched first and spread into the vararg overload. If getSyncTypes
        // fails, the stream errors and no sync request is made.
        return getSyncTypes().flatMapObservable { syncData(timeProvider, *it) }
    }

    /**
     * @param timeProvider  provide start & end time for each type when making sync request
     * @param types types of sync items
     */
    fun syncData(timeProvider: WKSyncTimeProvider, vararg types: Int): Observable<WKSyncData>

    /**
     * @see [getSyncTypes]
     */
    @Deprecated("Use syncData instead")
    fun syncItem(type: Int, timeProvider: WKSyncTimeProvider): Single<WKSyncData> {
        // The provider resolves the range for this one type. Only its start and end seconds reach
        // the three-argument overload.
        val range = timeProvider.getRange(type)
        return syncItem(type, range.startTimestampSeconds, range.endTimestampSeconds)
    }

    /**
     * @param startTimestampSeconds [WKTimestampRange.startTimestampSeconds].
     * @param endTimestampSeconds [WKTimestampRange.endTimestampSeconds].
     * @see [getSyncTypes]
     */
    @Deprecated("Use syncData instead")
    fun syncItem(
        type: Int,
        startTimestampSeconds: Long,
        endTimestampSeconds: Long
    ): Single<WKSyncData>

    /**
     * Check if it is syncing
     */
    val isSyncing: Boolean

    /**
     * Observe the sync state
     */
    fun observeSyncState(): Observable<Int>
}
