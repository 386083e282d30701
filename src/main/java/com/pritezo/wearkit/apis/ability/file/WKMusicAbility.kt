/*
 * Manages music on the device: folder space, the file list, adding from an Android Uri with an
 * optional artist, deletion by path, and a stream of file changes.
 */
package com.pritezo.wearkit.apis.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface WKMusicAbility {
    /**
     * Flags for whether music, listing and deletion are available on this device.
     */
    interface Compat {
        val isSupport: Boolean
        val isSupportRequest: Boolean
        val isSupportDelete: Boolean
    }

    val compat: Compat

    fun requestDirSpace(): Single<WKDirSpace>

    fun requestFiles(): Single<List<WKFileInfo>>

    fun addFile(uri: Uri, artist: String?): Observable<Int>

    fun deleteFile(path: String): Completable

    fun observeFileChange(): Observable<WKFileChange>
}
