/*
 * Pairs a game type with its ranking and an integer trend, whose values are the Trend constants
 * below.
 */
package com.pritezo.wearkit.apis.model.b2b

data class HsdGameRankingTrend(
    val gameType: Int,
    val ranking: Int,
    val trend: Int,
) {
    @Retention(AnnotationRetention.BINARY)
    annotation class Trend {
        companion object {
            const val DOWN = 0
            const val UNCHANGED = 1
            const val UP = 2
        }
    }
}
