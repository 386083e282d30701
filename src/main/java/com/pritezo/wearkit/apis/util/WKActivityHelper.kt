package com.pritezo.wearkit.apis.util

import com.pritezo.wearkit.apis.model.data.WKActivityDaily
import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.base.model.data.ITimestampSeconds
import java.util.Calendar

/**
 * Activity data calculate helper
 */
object WKActivityHelper {

    /**
     * Mutable per-slot accumulator: its fields are summed in place, then copied into an immutable
     * WKActivityItem.
     */
    class TempActivityItem {
        var duration = 0
        var steps = 0
        var sportDuration = 0
        var number = 0
        var calories = 0.0
        var distance = 0.0
    }

    /**
     * Create an empty [WKActivityItem] list of a whole day with a group size.
     * The timestamp is increased as the index increases.
     *
     * @param dateBelong the date of the data belongs to, represents the 0 hour of the day.
     * @param groupMinutes time span for each item
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun createEmptyItems(dateBelong: Long, groupMinutes: Int): List<WKActivityItem>? {
        // A value of 0 returns null instead of dividing by zero. A negative value gives a negative
        // size, and List throws.
        return if (groupMinutes == 0) {
            null
        } else {
            // Example: groupMinutes 30 gives 48 items at dateBelong, +1800 s, +3600 s, and so on.
            // A value that does not divide 1440 drops the partial last slot, e.g. 7 gives 205
            // items.
            List(24 * 60 / groupMinutes) { index ->
                WKActivityItem(timestampSeconds = dateBelong + (groupMinutes * 60 * index))
            }
        }
    }

    /**
     * Aggregate data source items into [WKActivityDaily] by timestamp and group items
     *
     * @param dateBelong the date of the data belongs to, represents the 0 hour of the day.
     * @param items source items
     * @param groupMinutes time span for each group item at the list of [WKActivityDaily.items]
     * if the value is 0 or less, [WKActivityDaily.items] is null.
     * @param total indicate total data of the day
     */
    fun aggregateDaily(dateBelong: Long, items: List<WKActivityItem>, groupMinutes: Int, total: WKActivityItem?): WKActivityDaily {
        // One slot per group over the 1440 minutes of the day. A slot stays null until an item
        // falls into it.
        val tempItems = if (groupMinutes > 0) Array<TempActivityItem?>(1440 / groupMinutes) { null } else null

        var totalDuration = 0
        var totalSteps = 0
        var totalSportDuration = 0
        var totalNumber = 0
        var totalCalories = 0.0
        var totalDistance = 0.0

        for (item in items) {
            totalDuration += item.duration
            totalSteps += item.steps
            totalSportDuration += item.sportDuration
            totalNumber += item.number
            totalCalories += item.calories
            totalDistance += item.distance
            if (tempItems != null) {
                // Example: groupMinutes 30 and a timestamp of dateBelong + 5400 s is 90 minutes,
                // so slot 3. A timestamp past the last slot, such as in the extra hour of a
                // fall-back day, goes into the last slot. A full group before dateBelong gives an
                // index outside the array and throws.
                val index = ((item.timestampSeconds - dateBelong) / 60 / groupMinutes)
                    .coerceAtMost(tempItems.size - 1L).toInt()
                val tempItem = tempItems[index] ?: TempActivityItem().also {
                    tempItems[index] = it
                }
                tempItem.apply {
                    duration += item.duration
                    steps += item.steps
                    sportDuration += item.sportDuration
                    number += item.number
                    calories += item.calories
                    distance += item.distance
                }
            }
        }

        // Each field independently takes the larger of the reported total and the item sum, so a
        // daily value never falls below its detail sum.
        return if (total != null) {
            WKActivityDaily(
                timestampSeconds = dateBelong,
                duration = if (total.duration > totalDuration) total.duration else totalDuration,
                distance = if (total.distance > totalDistance) total.distance else totalDistance,
                calories = if (total.calories > totalCalories) total.calories else totalCalories,
                steps = if (total.steps > totalSteps) total.steps else totalSteps,
                sportDuration = if (total.sportDuration > totalSportDuration) total.sportDuration else totalSportDuration,
                sportNumber = if (total.number > totalNumber) total.number else totalNumber,

                items = tempItems?.mapIndexed { idx, i ->
                    val timestampSeconds = dateBelong + idx * groupMinutes * 60
                    // Empty slots become zero-valued items carrying only the timestamp, so the
                    // list always has 1440 / groupMinutes entries in time order.
                    if (i == null) {
                        WKActivityItem(timestampSeconds = timestampSeconds)
                    } else {
                        WKActivityItem(
                            timestampSeconds = timestampSeconds,
                            steps = i.steps,
                            distance = i.distance,
                            calories = i.calories,
                            duration = i.duration,
                            number = i.number,
                            sportDuration = i.sportDuration
                        )
                    }
                },
                originItems = items
            )
        } else {
            // With no reported total, the daily values are plain sums of the items.
            WKActivityDaily(
                timestampSeconds = dateBelong,
                duration = totalDuration,
                distance = totalDistance,
                calories = totalCalories,
                steps = totalSteps,
                sportDuration = totalSportDuration,
                sportNumber = totalNumber,

                items = tempItems?.mapIndexed { idx, i ->
                    val timestampSeconds = dateBelong + idx * groupMinutes * 60
                    if (i == null) {
                        WKActivityItem(timestampSeconds = timestampSeconds)
                    } else {
                        WKActivityItem(
                            timestampSeconds = timestampSeconds,
                            steps = i.steps,
                            distance = i.distance,
                            calories = i.calories,
                            duration = i.duration,
                            number = i.number,
                            sportDuration = i.sportDuration
                        )
                    }
                },
                originItems = items
            )
        }

    }

    /**
     * Group the [WKActivityItem.timestampSeconds] of the source Items by 0 hour of day.
     */
    fun <T : ITimestampSeconds> timestampGroup(sources: List<T>?): Map<Long, List<T>>? {
        // Null or empty input gives null, not an empty map.
        if (sources.isNullOrEmpty()) {
            return null
        }
        // Uses the default time zone, so keys are local midnights in seconds. The single Calendar
        // is reused for every element.
        val calendar = Calendar.getInstance()
        return sources.groupBy { source ->
            calendar.timeInMillis = source.timestampSeconds * 1000L
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            // Milliseconds need no clearing, because seconds * 1000 has none.
            calendar[Calendar.SECOND] = 0
            calendar.timeInMillis / 1000L
        }
    }

    /**
     * A daily built from a single total: it has no detail, its items are all empty slots (null
     * when groupMinutes is 0), and originItems is null.
     */
    fun WKActivityItem.dailyFromItem(groupMinutes: Int): WKActivityDaily {
        return WKActivityDaily(
            timestampSeconds = timestampSeconds,
            duration = duration,
            distance = distance,
            calories = calories,
            steps = steps,
            sportDuration = sportDuration,
            sportNumber = number,
            items = createEmptyItems(timestampSeconds, groupMinutes),
            originItems = null
        )
    }

    /**
     * @param items source items. Can be null or empty.
     * @param todayTotal total data of today. If it is today, it needs to be considered when calculating data.
     * @param groupMinutes time span for each group item at the list of [WKActivityDaily.items]
     * if the value is 0, [WKActivityDaily.items] is null.
     */
    fun calculate(items: List<WKActivityItem>?, todayTotal: WKActivityItem?, groupMinutes: Int): List<WKActivityDaily>? {
        // With no detail items, the result is only today's total, or null when there is none.
        if (items.isNullOrEmpty()) {
            return if (todayTotal == null) {
                null
            } else {
                listOf(todayTotal.dailyFromItem(groupMinutes))
            }
        }

        var containToday = false

        // Days follow the order in which they first appear in items.
        val dailyList = timestampGroup(items)
            ?.map { entry ->
                val totalItem: WKActivityItem?
                if (todayTotal != null && entry.key == todayTotal.timestampSeconds) {
                    // Matching needs todayTotal.timestampSeconds to equal the local-midnight key
                    // exactly.
                    containToday = true
                    totalItem = todayTotal
                } else {
                    totalItem = null
                }
                aggregateDaily(entry.key, entry.value, groupMinutes, totalItem)
            }?.toMutableList() ?: mutableListOf()

        // A today total with no matching day is appended after all grouped days.
        if (todayTotal != null && !containToday) {
            dailyList.add(todayTotal.dailyFromItem(groupMinutes))
        }

        return dailyList
    }

}
