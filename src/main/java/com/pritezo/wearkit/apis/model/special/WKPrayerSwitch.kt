/*
 * Holds whether one prayer type, given as an Int code, is enabled.
 */
package com.pritezo.wearkit.apis.model.special

data class WKPrayerSwitch(
        val isEnabled: Boolean,
        val type: Int,
)
