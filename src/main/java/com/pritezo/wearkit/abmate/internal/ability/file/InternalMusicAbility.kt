/*
 * Reports music file management as unsupported: the compat flags all derive from isSupport, which
 * is false, and each directory, listing, add or delete call fails with WKUnsupportedException on
 * subscription.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.ability.file.WKMusicAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

internal class InternalMusicAbility : WKMusicAbility {

    override val compat: WKMusicAbility.Compat = object : WKMusicAbility.Compat {
        // The request and delete flags mirror isSupport, so changing that single getter changes
        // all three.
        override val isSupportRequest: Boolean
            get() = isSupport
        override val isSupportDelete: Boolean
            get() = isSupport
        override val isSupport: Boolean
            get() = false
    }

    override fun requestDirSpace(): Single<WKDirSpace> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return Single.error(WKUnsupportedException())
    }

    override fun addFile(uri: Uri, artist: String?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteFile(path: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * Change observation never emits and never terminates, so subscribers get no error, just
     * silence.
     */
    override fun observeFileChange(): Observable<WKFileChange> {
        return Observable.never()
    }
}
