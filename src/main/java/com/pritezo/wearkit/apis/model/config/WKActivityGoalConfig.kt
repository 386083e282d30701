/*
 * Activity goals stamped with a time in seconds, with a default for every target.
 */
package com.pritezo.wearkit.apis.model.config

import com.pritezo.wearkit.apis.model.data.WKActivityAttribute
import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/**
 * Implements ITimestampSeconds; the sportDuration default of 30 * 60 works out to 1800.
 */
data class WKActivityGoalConfig(
    override val timestampSeconds: Long,
    val steps: Int = 8000,
    val distance: Double = 1000.0,
    val calories: Double = 40.0,
    val duration: Int = 43200,
    val number: Int = 1,
    val sportDuration: Int = 30 * 60,
    val disabledReminds: List<WKActivityAttribute>? = null,
) : ITimestampSeconds
