package com.pritezo.wearkit.apis.util

import com.pritezo.wearkit.apis.internal.algorithm.FitcloudDefaultAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.FitcloudNapAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.FlywearDefaultAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.FlywearOraimoAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.ProtoTbDefaultAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.SleepAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.SleepSegment
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import timber.log.Timber

/**
 * Sleep data calculate helper
 *
 * @see [WKSleepAlgorithm]
 */
object WKSleepHelper {

    const val TAG = "WKSleepHelper"

    /**
     * Split the items into segments. Items of type 0 are skipped; when the current segment
     * reports that an item ends it, a new segment is started with that item.
     */
    fun buildSegments(dateBelong: Long, items: List<WKSleepItem>, algorithm: SleepAlgorithm): MutableList<SleepSegment> {
        val segments = mutableListOf<SleepSegment>()
        var currentSegment: SleepSegment? = null
        for (item in items) {
            // Type 0 items are never logged or appended to any segment.
            if (item.type == 0) continue
            Timber.tag(TAG).i(item.toString())
            // The item that ends a segment is passed to append twice: first to the closing
            // segment, then as the first item of a new one.
            if (currentSegment != null && currentSegment.append(item)) {
                segments.add(currentSegment)
                currentSegment = null
            }
            if (currentSegment == null) {
                currentSegment = SleepSegment(dateBelong, algorithm.segmentInterval(), algorithm.segmentLimit())
                // The result of the first append on a fresh segment is ignored.
                currentSegment.append(item)
            }
        }
        // The last segment is kept even though no item closed it.
        currentSegment?.let { segments.add(it) }
        return segments
    }

    /**
     * Calculate the [WKSleepDaily] of the day from the [items]
     *
     * @param dateBelong the date of the data belongs to, represents the 0 hour of the day.
     * @param items source items
     * @param algorithm sleep algorithm
     */
    fun calculate(dateBelong: Long, items: List<WKSleepItem>?, algorithm: WKSleepAlgorithm): WKSleepDaily {
        if (items.isNullOrEmpty()) return WKSleepDaily(dateBelong, algorithm, null)
        val sleepAlgorithm = when (algorithm) {
            WKSleepAlgorithm.FITCLOUD_DEFAULT -> FitcloudDefaultAlgorithm(dateBelong)
            WKSleepAlgorithm.FITCLOUD_NAP -> FitcloudNapAlgorithm(dateBelong)
            WKSleepAlgorithm.FLYWEAR_DEFAULT -> FlywearDefaultAlgorithm(dateBelong)
            WKSleepAlgorithm.FLYWEAR_ORAIMO -> FlywearOraimoAlgorithm(dateBelong)
            // SHENJU_DEFAULT reuses the Fitcloud default algorithm.
            WKSleepAlgorithm.SHENJU_DEFAULT -> FitcloudDefaultAlgorithm(dateBelong)
            WKSleepAlgorithm.PROTOTB_DEFAULT -> ProtoTbDefaultAlgorithm(dateBelong)
        }
        val segments = buildSegments(dateBelong, items, sleepAlgorithm)
        // If every item has type 0, no segments are built and the result is the same as for no
        // items.
        return if (segments.isEmpty()) {
            WKSleepDaily(dateBelong, algorithm, null)
        } else {
            // buildDaily receives every item, including the type 0 ones skipped when building
            // segments.
            sleepAlgorithm.buildDaily(items, segments)
        }
    }
}
