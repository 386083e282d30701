/*
 * Lazily builds one InternalSyncMocker per delegate, on first read, with double-checked locking:
 * the volatile field gives a lock-free fast path, and the synchronized re-check stops concurrent
 * first reads from creating two.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.util.WKSyncMocker
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * @suppress
 */
class SyncMockerDelegate : ReadOnlyProperty<WKWearKit, WKSyncMocker> {

    @Volatile
    private var syncMocker: WKSyncMocker? = null
    private val lock = Any()

    override fun getValue(thisRef: WKWearKit, property: KProperty<*>): WKSyncMocker {
        return syncMocker ?: synchronized(lock) {
            if (syncMocker == null) {
                syncMocker = InternalSyncMocker(thisRef)
            }
            syncMocker!!
        }
    }
}
