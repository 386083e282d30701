package com.pritezo.wearkit.base.model.data

/** Body and wrist temperature, degrees Celsius. */
data class TemperatureItem(
    override val timestampSeconds: Long,
    val body: Float,
    val wrist: Float,
) : ITimestampSeconds
