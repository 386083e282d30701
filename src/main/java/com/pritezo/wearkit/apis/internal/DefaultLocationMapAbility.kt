/*
 * Fallback offline-map ability that reports no support. isSupportOfflineMap returns false, and
 * each of the five map operations fails with WKUnsupportedException on subscription. Coordinates,
 * radius, files and names are ignored, so callers should check the compat flag before relying on
 * any of these operations.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.ability.file.WKLocationMapAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

class DefaultLocationMapAbility : WKLocationMapAbility {
    /**
     * An expression body, so each call creates a new anonymous Compat object that always answers
     * false.
     */
    override fun getCompat(): WKLocationMapAbility.Compat = object : WKLocationMapAbility.Compat {
        override fun isSupportOfflineMap(): Boolean = false
    }

    override fun listOfflineMap(): Single<List<String>> {
        return Single.error(WKUnsupportedException())
    }

    /**
     * Fails before anything is downloaded, so subscribers receive the error without any
     * ProgressResult emissions.
     */
    override fun downloadOfflineMap(lat: Double, lng: Double, radius: Int, file: File?): Observable<ProgressResult<File>> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteOfflineMap(name: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun pushOfflineMap(file: File, name: String?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun setOfflineMap(lat: Double, lng: Double, radius: Int, name: String?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }
}
