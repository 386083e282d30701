/*
 * Pairs an Int prayer type code with an Int time value.
 */
package com.pritezo.wearkit.apis.model.special

data class WKPrayerItem(
        val type: Int,
        val time: Int,

)
