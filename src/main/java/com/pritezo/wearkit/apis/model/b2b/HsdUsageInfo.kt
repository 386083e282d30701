/*
 * Pairs a type code with a count as an immutable value with structural equality.
 */
package com.pritezo.wearkit.apis.model.b2b

data class HsdUsageInfo(
    val type: Int, val count: Int,
)
