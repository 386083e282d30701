package com.pritezo.wearkit.apis.internal.algorithm

import com.pritezo.wearkit.apis.model.data.WKSleepItem

/**
 * Sleep items that follow one another with gaps of at most [interval] seconds. An item that comes
 * later, or that would stretch the segment past [limit] seconds, does not join: [append] answers
 * true for it, meaning it ends this segment.
 */
class SleepSegment(val dateBelong: Long, private val interval: Int, private val limit: Int) {
    val items = ArrayList<WKSleepItem>()

    val startSeconds: Long get() = items.firstOrNull()?.timestampSeconds ?: 0L
    val endSeconds: Long get() = items.lastOrNull()?.let { it.timestampSeconds + it.duration } ?: 0L

    /** Seconds asleep in this segment, awake stretches left out. */
    val sleepSeconds: Int get() = items.filter { it.type != WKSleepItem.TYPE_AWAKE }.sumOf { it.duration }

    fun append(item: WKSleepItem): Boolean {
        if (items.isNotEmpty()) {
            val gap = item.timestampSeconds - endSeconds
            val span = item.timestampSeconds + item.duration - startSeconds
            if (gap > interval || span > limit) return true
        }
        items.add(item)
        return false
    }
}
