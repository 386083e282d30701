/*
 * Integer max, min and average triple that can invert pace figures into a float speed triple.
 */
package com.pritezo.wearkit.base.model.data

data class IntMaxMinAvg(
    val max: Int = 0,
    val min: Int = 0,
    val avg: Int = 0
) {
    fun isValid(): Boolean = !(max == 0 && min == 0 && avg == 0)

    companion object {
        fun pace2Speed(data: IntMaxMinAvg): FloatMaxMinAvg {
            if (!data.isValid()) return FloatMaxMinAvg()
            // Each field becomes 60000 over its value, so min and max swap: max 400, min 250 give
            // speed max 150 and min 240 after swapping, i.e. max 240, min 150; a zero field stays
            // 0f instead of dividing by zero.
            return FloatMaxMinAvg(
                max = if (data.min == 0) 0f else 60 * 1000f / data.min,
                min = if (data.max == 0) 0f else 60 * 1000f / data.max,
                avg = if (data.avg == 0) 0f else 60 * 1000f / data.avg
            )
        }
    }
}
