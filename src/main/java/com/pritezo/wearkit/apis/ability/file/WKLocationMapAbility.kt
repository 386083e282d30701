package com.pritezo.wearkit.apis.ability.file

import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoTimeInfo
import com.pritezo.wearkit.apis.model.gps.WKLocation
import com.pritezo.wearkit.apis.provider.WKEpoFileProvider
import com.pritezo.wearkit.apis.provider.WKLocationProvider
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * The defaults differ: requestEpoTime and both updateEpo overloads fail with
 * WKUnsupportedException, while setLocation(location) and clearEpo complete without doing anything
 * and setLocation(provider) is a no-op. A successful setLocation therefore does not show that the
 * device received anything.
 */
interface WKLocationMapAbility {

    interface Compat {
        /**
         * Defaults to false, which matches the failing EPO defaults below.
         */
        fun isSupportEpo(): Boolean = false
        /**
         * Offline map support has no default and must be declared. setOfflineMap wraps both
         * downloadOfflineMap and pushOfflineMap, so check this before calling any of them.
         */
        fun isSupportOfflineMap(): Boolean
    }

    fun getCompat(): Compat

    /**
     * Request the time information of the device, including GPS and BDS
     */
    fun requestEpoTime(): Single<WKEpoTimeInfo> = Single.error(WKUnsupportedException())

    /**
     * Set location
     */
    fun setLocation(location: WKLocation): Completable = Completable.complete()

    /**
     * Set location provider, will use the provider to set location automatically
     */
    fun setLocation(provider: WKLocationProvider?) {}

    /**
     * Using network download epo data
     */
    fun updateEpo(force: Boolean): Observable<Int> = Observable.error(WKUnsupportedException())

    /**
     * Using network download epo data
     *
     * @param force update full or delta epo
     * @param provider epo file provider, to custom how to get the epo file.
     */
    fun updateEpo(force: Boolean, provider: WKEpoFileProvider): Observable<Int> =
        Observable.error(WKUnsupportedException())

    /**
     * Clear current epo
     */
    fun clearEpo(): Completable = Completable.complete()

    /**
     * Downloading offline map ota files
     *
     * @param lat            central latitude point
     * @param lng            central longitude point
     * @param radius         The expansion value of the map, ranging from 20 to 200Km
     * @param file           If null will download to default dir
     * @return Returns the downloaded ota file, if it is not empty, it means the download is successful
     */
    fun downloadOfflineMap(
        lat: Double,
        lng: Double,
        radius: Int,
        file: File? = null
    ): Observable<ProgressResult<File>>

    /**
     * Send offline map ota files to devices
     *
     * @param file 升级包的文件
     * @param name 设备上的文件名,如果为 null 将会使用 file 的 name
     */
    fun pushOfflineMap(file: File, name: String? = null): Observable<Int>

    /**
     * Setup an offline map, This method encapsulates the downloadOfflineMap and pushOfflineMap
     *
     * @param lat            central latitude point 中心纬度点
     * @param lng            central longitude point 中心经度点
     * @param radius         The expansion value of the map, ranging from 20 to 200Km 地图的展开大小，范围从20到200Km
     * @param name      在设备上的文件名，需根据名称形式为 KM20 KM25 KM50 KM80 KM100 KM120 KM160 KM200
     */
    fun setOfflineMap(lat: Double, lng: Double, radius: Int, name: String? = null): Observable<Int>

    /**
     * List offline map
     */
    fun listOfflineMap(): Single<List<String>>

    /**
     * Get offline map details
     */
    fun listOfflineMapInfos(): Single<List<WKFileInfo>> {
        // Only names are known here, so every entry gets -1L as its second value, the same -1L
        // that requestOfflineMapSpace reports by default.
        return listOfflineMap().map { strings ->
            strings.map { WKFileInfo(it, -1L) }
        }
    }

    /**
     * Request offline map total space and available space
     */
    fun requestOfflineMapSpace(): Single<WKDirSpace> = Single.just(WKDirSpace(-1L, -1L))

    /**
     * Delete offline map
     */
    fun deleteOfflineMap(name: String): Completable
}
