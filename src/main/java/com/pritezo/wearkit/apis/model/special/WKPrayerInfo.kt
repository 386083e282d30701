package com.pritezo.wearkit.apis.model.special

/** Prayer times for the device. */
class WKPrayerInfo
