/*
 * Fetches ephemeris file locations from a remote service and wraps them in WKEpoFileInfo.
 * requestEpoInfo picks either the multi-type request or the single request. Both POST through
 * OkHttpUtil, turn the response into JSON with toJSONObject and map the result. A numeric time
 * field means data is present, while a missing or non-numeric one yields an empty Optional. Data
 * with absent URLs fails the Single with a WKHttpException carrying code 500. parseEpoDate derives
 * the file date from the first URL's file name.
 */
package com.pritezo.wearkit.apis.util

import android.app.Application
import android.net.Uri
import com.pritezo.wearkit.apis.exception.WKHttpException
import com.pritezo.wearkit.apis.model.gps.WKEpoFileInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoType
import com.pritezo.wearkit.base.io.OkHttpUtil
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Single
import org.json.JSONObject
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Request epo info from server
 */
object EpoServerHelper {

    const val ephemerisByTypeUrl = "https://api.epo-service.example/v2/location/getEphemerisByType"
    const val ephemerisUrl = "https://api.epo-service.example/v2/location/getEphemeris"

    /**
     * Takes the last path segment, keeps the text before its first underscore and parses it as
     * yyyyMMdd. For example, a segment of eight digits, an underscore and a suffix gives that
     * day's midnight in the device time zone, in epoch milliseconds. Returns null when there is no
     * slash or underscore, or when parsing fails.
     */
    fun parseEpoDate(url: String): Long? {
        try {
            val index1 = url.lastIndexOf("/")
            if (index1 == -1) return null
            val s1 = url.substring(index1 + 1)
            val index2 = s1.indexOf("_")
            if (index2 == -1) return null
            val s2 = s1.substring(0, index2)
            val sdf = SimpleDateFormat("yyyyMMdd", Locale.US)
            return sdf.parse(s2)?.time
        } catch (e: Exception) {
            Timber.w(e)
        }
        return null
    }

    /**
     * Request gnss epo info from server
     */
    fun requestGnssEpoInfo(application: Application): Single<Optional<WKEpoFileInfo>> {
        // Sent as the JSON body: the comma-separated types to request and the number of days of
        // data.
        val type = "GPS,GLO,BEIDOU,GALILEO,QZSS"
        val day = 3
        return OkHttpUtil(application, 0)
            .rxPost(ephemerisByTypeUrl, JSONObject().put("type", type).put("day", day))
            .map {
                val json = it.toJSONObject()
                // Server time arrives as a string of seconds; null here means the server has no
                // data, which maps to an empty Optional rather than an error.
                val time = json.optString("time").toLongOrNull()
                if (time != null) {
                    val data = json.optJSONObject("data")
                        ?: throw WKHttpException(500, json.toString())
                    val gpsUrl = data.optString("GPS").takeIf { t -> t.isNotEmpty() }
                    val beidouUrl = data.optString("BEIDOU").takeIf { t -> t.isNotEmpty() }
                    val galileoUrl = data.optString("GALILEO").takeIf { t -> t.isNotEmpty() }
                    val qzssUrl = data.optString("QZSS").takeIf { t -> t.isNotEmpty() }
                    // All four URLs are required, so the Single fails instead of emitting partial
                    // info.
                    if (gpsUrl == null || beidouUrl == null || galileoUrl == null || qzssUrl == null) {
                        throw WKHttpException(500, json.toString())
                    }
                    Optional(
                        WKEpoFileInfo(
                            time * 1000L,
                            parseEpoDate(gpsUrl),
                            listOf(Uri.parse(gpsUrl), Uri.parse(beidouUrl), Uri.parse(galileoUrl), Uri.parse(qzssUrl)),
                            listOf(WKEpoType.GPS, WKEpoType.BEIDOU, WKEpoType.GALILEO, WKEpoType.QZSS)
                        )
                    )
                } else {
                    //Empty
                    Optional(null)
                }
            }
    }

    /**
     * Request epo info from server
     */
    fun requestSingleEpoInfo(application: Application): Single<Optional<WKEpoFileInfo>> {
        return OkHttpUtil(application, 0)
            .rxPost(ephemerisUrl)
            .map {
                val json = it.toJSONObject()
                val time = json.optString("time").toLongOrNull()
                if (time != null) {
                    val data = json.optJSONObject("data")
                        ?: throw WKHttpException(500, json.toString())
                    // optString gives an empty string for a missing key, so the emptiness check
                    // below covers absent fields.
                    val url1 = data.optString("url_1")
                    val url2 = data.optString("url_2")
                    if (url1.isEmpty() || url2.isEmpty()) {
                        throw WKHttpException(500, json.toString())
                    }
                    Optional(
                        WKEpoFileInfo(
                            time * 1000L,
                            parseEpoDate(url1),
                            listOf(Uri.parse(url1), Uri.parse(url2))
                        )
                    )
                } else {
                    //Empty
                    Optional(null)
                }
            }
    }

    fun requestEpoInfo(application: Application, isGnss: Boolean): Single<Optional<WKEpoFileInfo>> {
        return if (isGnss) {
            requestGnssEpoInfo(application)
        } else {
            requestSingleEpoInfo(application)
        }
    }
}
