/*
 * Float max, min and average triple; all-zero values count as invalid.
 */
package com.pritezo.wearkit.base.model.data

data class FloatMaxMinAvg(
    val max: Float = 0f,
    val min: Float = 0f,
    val avg: Float = 0f
) {
    fun isValid(): Boolean = !(max == 0f && min == 0f && avg == 0f)
}
