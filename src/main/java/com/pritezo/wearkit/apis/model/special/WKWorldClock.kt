/*
 * Holds a city name, its zone ID and zone offset in milliseconds.
 */
package com.pritezo.wearkit.apis.model.special

data class WKWorldClock(
    val cityName: String,
    val zoneId: String,
    val zoneOffsetMillis: Int,
)
