package com.pritezo.wearkit.apis.model

/** [sex] true for male; [height] in cm, [weight] in kg. */
data class WKUserInfo(
    val sex: Boolean,
    val age: Int,
    val height: Float,
    val weight: Float,
)
