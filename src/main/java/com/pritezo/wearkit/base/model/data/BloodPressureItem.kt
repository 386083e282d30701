package com.pritezo.wearkit.base.model.data

/** Systolic and diastolic pressure, mmHg. */
data class BloodPressureItem(
    override val timestampSeconds: Long,
    val sbp: Int,
    val dbp: Int,
) : ITimestampSeconds
