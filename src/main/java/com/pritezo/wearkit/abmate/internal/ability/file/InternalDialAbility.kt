/*
 * Implements WKDialAbility as a stub. The compat object reports no support, zero dial slots and no
 * uninstall for any type. Every request and command fails with WKUnsupportedException, and
 * observeDialsChange never emits.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import com.pritezo.wearkit.apis.ability.dial.WKDialAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.dial.WKDialInfo
import com.pritezo.wearkit.apis.model.dial.WKDialSpace
import com.pritezo.wearkit.apis.model.dial.WKDialType
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * Dial operations are not supported.
 */
class InternalDialAbility : WKDialAbility {
    /**
     * One Compat instance is created per ability and returned by every getCompat call, so callers
     * can check isSupport before invoking the methods below, which would fail.
     */
    private val compat = object : WKDialAbility.Compat {
        override fun isSupport(): Boolean {
            return false
        }

        override fun isSupportUninstall(type: WKDialType): Boolean {
            return false
        }

        override fun getDialMaxNumber(): Int {
            return 0
        }

    }

    override fun getCompat(): WKDialAbility.Compat {
        return compat
    }

    override fun requestDials(): Single<List<WKDialInfo>> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestSpaces(): Single<List<WKDialSpace>> {
        return Single.error(WKUnsupportedException())
    }

    override fun select(dialId: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * The error is delivered to subscribers through onError rather than thrown, and the file and
     * space index are never read.
     */
    override fun install(dialId: String, file: File, spaceIndex: Int?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun uninstall(dialId: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun uninstall(dialId: String, spaceIndex: Int): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * Never emits, completes or errors, so a subscriber stays subscribed until it disposes.
     */
    override fun observeDialsChange(): Observable<List<WKDialInfo>> {
        return Observable.never()
    }

}
