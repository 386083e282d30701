/*
 * Decodes a binary sport detail file into per-interval heart rate, step, distance and calorie
 * samples and attaches them to a WKSportRecord. read loads the file, detects the optional version
 * header, then calls parseBlock repeatedly; each call returns the offset of the next block.
 * parseBlock appends to the shared lists and sets the interval fields, so a block that sets
 * intervals must come before the data blocks that use them. After every block parses, combineItems
 * pairs steps, calories and distance by index into sportItems, and read copies the results onto
 * the record.
 */
package com.pritezo.wearkit.apis.util

import com.pritezo.wearkit.apis.model.data.WKSportHeartRateItem
import com.pritezo.wearkit.apis.model.data.WKSportItem
import com.pritezo.wearkit.apis.model.data.WKSportRecord
import com.pritezo.wearkit.base.utils.BytesUtil
import timber.log.Timber
import java.io.File
import java.util.ArrayList

/**
 * Parse sport detail
 */
internal class SportDetailReader {

    /**
     * Seconds between samples for each stream, set by type 0 blocks; they space the sample
     * timestamps and stay 0 until such a block is parsed.
     */
    var heartRateInterval: Int = 0
    var stepInterval: Int = 0
    var distanceInterval: Int = 0
    var calInterval: Int = 0
    /**
     * Per-stream results of the current read, cleared at the start of each read that finds its
     * file.
     */
    val stepItems = ArrayList<SportStepItem>()
    val calItems = ArrayList<SportCalItem>()
    val distanceItems = ArrayList<SportDistanceItem>()
    val heartRateItems = ArrayList<WKSportHeartRateItem>()
    val sportItems = ArrayList<WKSportItem>()

    /**
     * Step, distance and calorie items hold per-interval increases, not running totals; calories
     * are still in the raw unit that combineItems divides by 1000.
     */
    class SportStepItem(
        val timestampSeconds: Long,
        val duration: Int,
        val steps: Int
    )

    class SportDistanceItem(
        val timestampSeconds: Long,
        val duration: Int,
        val distance: Int
    )

    class SportCalItem(
        val timestampSeconds: Long,
        val duration: Int,
        val calories: Int
    )

    /**
     * Pairs the step, calorie and distance lists by index into sportItems, stopping at the
     * shortest list; if any of the three lists is empty, no items are produced.
     */
    private fun combineItems() {
        val stepSize = stepItems.size
        val calSize = calItems.size
        val distanceSize = distanceItems.size
        val minSize = listOf(stepSize, calSize, distanceSize).min()
        if (minSize == 0) return
        for (i in 0 until minSize) {
            val time: Long
            val duration: Int
            // Time and duration come from the shortest list, checked in the order steps, calories,
            // distance. For example, with 5 steps and 4 each of calories and distance, the calorie
            // timestamps are used.
            if (minSize == stepSize) {
                time = stepItems[i].timestampSeconds
                duration = stepItems[i].duration
            } else if (minSize == calSize) {
                time = calItems[i].timestampSeconds
                duration = calItems[i].duration
            } else {
                time = distanceItems[i].timestampSeconds
                duration = distanceItems[i].duration
            }
            sportItems.add(
                WKSportItem(
                    time,
                    duration,
                    distanceItems[i].distance.toDouble(),
                    calItems[i].calories / 1000.0,
                    stepItems[i].steps
                )
            )
        }
    }

    /**
     * Decodes one block starting at from and returns the index just past it. Layout: a type byte,
     * a two-byte offset in seconds from the record start, an item-size byte (version 2 only), an
     * item-count byte, then count items of itemSize bytes each.
     */
    private fun parseBlock(buffer: ByteArray, from: Int, isVer2: Boolean, timeStampSeconds: Long, duration: Int): Int {
        var point = from
        val dataType = buffer[point++].toInt().and(0xFF)
        val offsetTimeSeconds = BytesUtil.bytes2Short(buffer, point, 2, false).toLong()
        point += 2
        val blockStartTimeSeconds = timeStampSeconds + offsetTimeSeconds

        val itemSize: Int
        // Version 2 stores each block's item size, which lets unknown types be skipped; version 1
        // fixes the size per type.
        if (isVer2) {
            itemSize = buffer[point++].toInt().and(0xFF)
            // Known types must not declare an item size smaller than their fixed one
            val minItemSize = when (dataType) {
                0 -> 2
                1 -> 1
                7, 8, 9 -> 3
                else -> 0
            }
            // Unknown types have a minimum of 0, so they pass with any declared size.
            if (minItemSize > 0 && itemSize < minItemSize) {
                throw UnsupportedOperationException()
            }
        } else {
            when (dataType) {
                0 -> {
                    itemSize = 2
                }
                1 -> {
                    itemSize = 1
                }
                7, 8, 9 -> {
                    itemSize = 3
                }
                else -> {
                    // Throwing aborts the whole read, since version 1 has no size byte to skip an
                    // unknown block by.
                    throw UnsupportedOperationException()
                }
            }
        }

        // The count is one unsigned byte, so a block holds at most 255 items.
        val itemCount = buffer[point++].toInt().and(0xFF)
        val offset2 = point
        // Type 0 items are pairs of stream type and interval; the intervals stay in the fields for
        // the blocks that follow.
        if (dataType == 0) {
            for (i in 0 until itemCount) {
                val index = i * itemSize + offset2
                val type = buffer[index].toInt().and(0xFF)
                val interval = buffer[index + 1].toInt().and(0xFF)
                when (type) {
                    1 -> {
                        heartRateInterval = interval
                    }
                    7 -> {
                        stepInterval = interval
                    }
                    8 -> {
                        distanceInterval = interval
                    }
                    9 -> {
                        calInterval = interval
                    }
                }
            }
        } else if (dataType == 1) {
            // The loop starts at item 1, so item 0 gives no sample and a count of n gives n-1
            // samples, each timestamped (i-1) intervals after the block start.
            for (i in 1 until itemCount) {
                val offset = heartRateInterval * i
                val item = WKSportHeartRateItem(
                    blockStartTimeSeconds + (i - 1) * heartRateInterval,
                    if (offset > duration) duration - (offset - heartRateInterval) else heartRateInterval,
                    buffer[i * itemSize + offset2].toInt().and(0xFF)
                )
                heartRateItems.add(item)
            }
        } else if (dataType == 7) {
            for (i in 1 until itemCount) {
                // Values are running totals of itemSize bytes, and each sample is the rise from
                // the previous item, with negative rises clamped to 0. For example, totals 100,
                // 130, 125 give samples of 30 and 0.
                val steps = BytesUtil.bytes2Int(buffer, i * itemSize + offset2, itemSize, false) -
                        BytesUtil.bytes2Int(buffer, (i - 1) * itemSize + offset2, itemSize, false)
                val offset = stepInterval * i
                val item = SportStepItem(
                    blockStartTimeSeconds + (i - 1) * stepInterval,
                    if (offset > duration) duration - (offset - stepInterval) else stepInterval,
                    steps.coerceAtLeast(0)
                )
                stepItems.add(item)
            }
        } else if (dataType == 8) {
            for (i in 1 until itemCount) {
                val distance = BytesUtil.bytes2Int(buffer, i * itemSize + offset2, itemSize, false) -
                        BytesUtil.bytes2Int(buffer, (i - 1) * itemSize + offset2, itemSize, false)
                val offset = distanceInterval * i
                val item = SportDistanceItem(
                    blockStartTimeSeconds + (i - 1) * distanceInterval,
                    if (offset > duration) duration - (offset - distanceInterval) else distanceInterval,
                    distance.coerceAtLeast(0)
                )
                distanceItems.add(item)
            }
        } else if (dataType == 9) {
            for (i in 1 until itemCount) {
                val cal = BytesUtil.bytes2Int(buffer, i * itemSize + offset2, itemSize, false) -
                        BytesUtil.bytes2Int(buffer, (i - 1) * itemSize + offset2, itemSize, false)
                val offset = calInterval * i
                val item = SportCalItem(
                    blockStartTimeSeconds + (i - 1) * calInterval,
                    if (offset > duration) duration - (offset - calInterval) else calInterval,
                    cal.coerceAtLeast(0)
                )
                calItems.add(item)
            }
        } else {
            if (isVer2) {
                Timber.tag(TAG).w("skip unknown type:$dataType itemLength:$itemSize itemCount:$itemCount")
            }
        }
        // For example, a version 1 step block with 4 items has its items start at from + 4, and
        // the call returns from + 4 + 12.
        return offset2 + itemSize * itemCount
    }

    fun read(record: WKSportRecord, file: File) {
        Timber.tag(TAG).i("start read file ${file.path}")
        if (!file.exists()) {
            Timber.tag(TAG).e("file not exists")
            return
        }
        // Results of any earlier read are discarded only here, after the existence check.
        heartRateItems.clear()
        stepItems.clear()
        calItems.clear()
        distanceItems.clear()
        sportItems.clear()
        val detailData = try {
            file.readBytes()
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Read file error")
            return
        }
        if (detailData.isEmpty()) {
            Timber.tag(TAG).w("Read file empty")
            return
        }
        Timber.tag(TAG).i("detailData size: ${detailData.size}")

        val headerBytes = VER2_HEADER.toByteArray()
        val isVer2: Boolean
        val start: Int
        // A file that starts with the VER2_HEADER bytes is version 2, and its blocks begin after
        // the header; otherwise blocks begin at byte 0.
        if (detailData.size >= headerBytes.size && String(detailData, 0, headerBytes.size) == VER2_HEADER) {
            isVer2 = true
            start = headerBytes.size
        } else {
            isVer2 = false
            start = 0
        }

        try {
            var offset = start
            // Each parseBlock call returns the start of the next block; the loop ends when that
            // offset reaches or passes the end of the data.
            while (offset < detailData.size) {
                offset = parseBlock(detailData, offset, isVer2, record.timestampSeconds, record.duration)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Parse file error, skip detail: ${file.path}")
            return
        }

        // Sport items are built only after every block is parsed, since they pair entries across
        // all three streams.
        combineItems()
        // Copies are assigned so the record keeps its lists when this reader is cleared for
        // another read.
        record.heartRateItems = heartRateItems.toMutableList()
        record.items = sportItems.toMutableList()
        Timber.tag(TAG).i("Read file ok: ${file.path}")
    }

    companion object {
        private const val TAG = "SportReader"
        const val VER2_HEADER = "version2.0"
    }
}
