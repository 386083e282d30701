/*
 * Implements the device ability mostly with fixed answers. It never reports syncing, describes the
 * device with a constant AB_MATE info object, and leaves the sync streams pending forever, while
 * shutdown, reboot and reset complete at once. Only third-party STAR_BURST data takes a real path:
 * incoming bytes come from the connector's abMateRepository, and outgoing bytes go through
 * connector.sendStarBurstData.
 */
package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.model.WKThirdPartyData
import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.config.WKShape
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class InternalDeviceAbility(private val connector: InternalConnector) : WKDeviceAbility {

    override val isSyncing: Boolean
        get() = false

    /**
     * This is a getter, so each read builds a new anonymous info object. Its fields are constant,
     * so callers see equal values but not the same instance.
     */
    override val deviceInfo: WKDeviceInfo
        get() = object : WKDeviceInfo {
            override val type: WKDeviceType
                get() = WKDeviceType.AB_MATE
            override val model: String
                get() = "1111"
            override val version: String
                get() = "1111"
            override val shape: WKShape
                get() = WKShape(1, 1, 1, 1)
            override val sleepAlgorithm: WKSleepAlgorithm
                get() = WKSleepAlgorithm.FITCLOUD_DEFAULT

            // Every feature query answers false, whatever the feature code.
            override fun isSupport(feature: Int): Boolean {
                return false
            }

        }

    override fun observeSyncState(): Observable<Int> {
        return Observable.never()
    }

    override fun observeDeviceInfo(replay: Boolean): Observable<WKDeviceInfo> {
        // With replay, the current info is emitted once and the stream completes. Without replay,
        // nothing is ever emitted, since the info is constant.
        return if (replay) {
            Observable.just(deviceInfo)
        } else {
            Observable.never()
        }
    }

    override fun observeThirdPartyData(): Observable<WKThirdPartyData> {
        // Wraps each payload from receiveStarBurstData in a WKThirdPartyData tagged STAR_BURST;
        // errors and completion pass through from the repository stream unchanged.
        return connector.abMateRepository.receiveStarBurstData().map {
            WKThirdPartyData(WKThirdPartyData.Type.STAR_BURST, it)
        }
    }

    override fun sendThirdPartyData(data: WKThirdPartyData): Completable {
        // This when is used as an expression with a single branch and no else, so STAR_BURST is
        // the only case it has to cover.
        return when (data.type) {
            WKThirdPartyData.Type.STAR_BURST -> connector.sendStarBurstData(data.data)
        }
    }

    override fun getSyncTypes(): Single<IntArray> {
        return Single.never()
    }

    override fun syncData(
        timeProvider: WKSyncTimeProvider,
        vararg types: Int
    ): Observable<WKSyncData> {
        return Observable.never()
    }

    override fun syncItem(
        type: Int,
        startTimestampSeconds: Long,
        endTimestampSeconds: Long
    ): Single<WKSyncData> {
        return Single.never()
    }

    override fun shutdown(): Completable {
        return Completable.complete()
    }

    override fun reboot(): Completable {
        return Completable.complete()
    }

    override fun reset(): Completable {
        return Completable.complete()
    }

}
