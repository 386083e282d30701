/*
 * HRV settings with a start and end window and an interval defaulting to 30.
 */
package com.pritezo.wearkit.apis.model.config

data class WKHRVConfig(val isEnabled: Boolean, val isRemindEnabled: Boolean, val start: Int = 0, val end: Int = 0, val interval: Int = 30)
