/*
 * Pairs a holiday name with its Hijri date, Gregorian date and duration.
 */
package com.pritezo.wearkit.apis.model.special

import java.util.Date

data class WKHijriHoliday(
    val name: String,
    val hijriDate: WKHijriDate,
    val gregorianDate: Date,
    val durationDays: Int,
)
