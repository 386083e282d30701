package com.pritezo.wearkit.apis.ability.file

import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * Unlike the other members, setOpusRecordBitrate has a default body that fails with
 * WKUnsupportedException. An implementation that leaves it out rejects the call rather than
 * silently ignoring it.
 */
interface WKFileAbility {

    /**
     * Only isSupport has no default. The RTSP and Wi-Fi flags stay false unless an implementation
     * overrides them.
     */
    interface Compat {
        fun isSupport(): Boolean
        fun isSupportRtsp(): Boolean = false

        /**
         * Wearable device requires Wifi to work
         */
        fun isRequireWifi(): Boolean = false
    }

    val compat: Compat

    /**
     * The bitrate of the encoded Opus format file can be set
     */
    fun setOpusRecordBitrate(bitrate: Int): Completable = Completable.error(WKUnsupportedException())

    /**
     * Set rtsp connection port
     *
     * @param quality The picture quality of the rtsp transmission,
     * -1 means automatic adjustment (default value is -1)
     * @return Return a url string, which can be processed for playback by handing it over to the player
     */
    fun rtsp(quality: Int = -1): Observable<String>

    /**
     * Get the file count
     */
    fun requestFilesCount(): Single<Int>

    /**
     * Get a list of files which is only exist on device
     */
    fun requestFiles(): Single<List<WKFileInfo>>

    /**
     * Pull files which is only exist on device
     *
     * @param saveDir   The directory of the file to be saved
     */
    fun pullFiles(saveDir: File?): Observable<WKFileTransferEvent>

    /**
     * Delete files which is only exist on device
     */
    fun deleteFile(path: String): Completable

    /**
     * Clear all files which is only exist on device
     */
    fun clearFile(): Completable

    /**
     * Observe file change
     */
    fun observeFileChange(): Observable<WKFileChange>
}
