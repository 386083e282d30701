package com.pritezo.wearkit.base.model.data

/** A stress reading, 0..100. */
data class PressureItem(
    override val timestampSeconds: Long,
    val pressure: Int,
) : ITimestampSeconds
