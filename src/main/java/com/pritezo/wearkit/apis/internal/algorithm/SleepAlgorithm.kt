package com.pritezo.wearkit.apis.internal.algorithm

import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem

/**
 * Works out a day's sleep from its segments: segments shorter than [minSleepSeconds] asleep are
 * dropped; of the rest, only the longest counts unless [keepNaps].
 */
abstract class SleepAlgorithm(
    protected val dateBelong: Long,
    private val algorithm: WKSleepAlgorithm,
    private val interval: Int,
    private val limit: Int,
    private val minSleepSeconds: Int,
    private val keepNaps: Boolean,
) {
    /** Longest gap, in seconds, between two items of one segment. */
    fun segmentInterval(): Int = interval

    /** Longest span, in seconds, of one segment. */
    fun segmentLimit(): Int = limit

    fun buildDaily(items: List<WKSleepItem>, segments: List<SleepSegment>): WKSleepDaily {
        val kept = segments.filter { it.sleepSeconds >= minSleepSeconds }
        val chosen = if (keepNaps) kept else listOfNotNull(kept.maxByOrNull { it.sleepSeconds })
        val sleep = chosen.flatMap { it.items }
        return WKSleepDaily(dateBelong, algorithm, sleep.ifEmpty { null })
    }
}

private const val HOUR = 3600

class FitcloudDefaultAlgorithm(dateBelong: Long) :
    SleepAlgorithm(dateBelong, WKSleepAlgorithm.FITCLOUD_DEFAULT, HOUR, 16 * HOUR, HOUR, keepNaps = false)

class FitcloudNapAlgorithm(dateBelong: Long) :
    SleepAlgorithm(dateBelong, WKSleepAlgorithm.FITCLOUD_NAP, HOUR, 16 * HOUR, 20 * 60, keepNaps = true)

class FlywearDefaultAlgorithm(dateBelong: Long) :
    SleepAlgorithm(dateBelong, WKSleepAlgorithm.FLYWEAR_DEFAULT, 30 * 60, 16 * HOUR, HOUR, keepNaps = false)

class FlywearOraimoAlgorithm(dateBelong: Long) :
    SleepAlgorithm(dateBelong, WKSleepAlgorithm.FLYWEAR_ORAIMO, 30 * 60, 16 * HOUR, 20 * 60, keepNaps = true)

class ProtoTbDefaultAlgorithm(dateBelong: Long) :
    SleepAlgorithm(dateBelong, WKSleepAlgorithm.PROTOTB_DEFAULT, 2 * HOUR, 16 * HOUR, HOUR, keepNaps = false)
