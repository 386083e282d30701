package com.pritezo.wearkit.apis.model

/** An alarm on the device. */
class WKAlarm
