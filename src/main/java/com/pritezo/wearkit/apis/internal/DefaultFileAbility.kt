/*
 * Fallback file ability that reports no support. compat.isSupport returns false, and every request
 * or command fails with WKUnsupportedException as soon as it is subscribed. observeFileChange
 * instead never emits, never errors and never completes, so subscribers to it wait with no events.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

class DefaultFileAbility : WKFileAbility {
    /**
     * Created once per instance and returned on every read, unlike
     * DefaultLocationMapAbility.getCompat, which builds a new object on each call.
     */
    override val compat: WKFileAbility.Compat = object : WKFileAbility.Compat {
        override fun isSupport(): Boolean = false
    }

    override fun pullFiles(saveDir: File?): Observable<WKFileTransferEvent> {
        return Observable.error(WKUnsupportedException())
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestFilesCount(): Single<Int> {
        return Single.error(WKUnsupportedException())
    }

    override fun clearFile(): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun rtsp(quality: Int): Observable<String> {
        return Observable.error(WKUnsupportedException())
    }

    /**
     * Because Observable.never never terminates, a subscriber stays subscribed until it disposes
     * itself; it gets no unsupported error here.
     */
    override fun observeFileChange(): Observable<WKFileChange> {
        return Observable.never()
    }

    override fun deleteFile(path: String): Completable {
        return Completable.error(WKUnsupportedException())
    }
}
