/*
 * A blood-oxygen reading with its time in epoch seconds.
 */
package com.pritezo.wearkit.base.model.data

data class BloodOxygenItem(
    override val timestampSeconds: Long,
    val oxygen: Int,
) : ITimestampSeconds
