/*
 * A heart-rate reading with its time in epoch seconds.
 */
package com.pritezo.wearkit.base.model.data

data class HeartRateItem(
    override val timestampSeconds: Long,
    val heartRate: Int,
) : ITimestampSeconds
