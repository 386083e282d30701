package com.pritezo.wearkit.apis.model.config

/** The heart-rate alarm settings. */
class WKHeartRateAlarmConfig
