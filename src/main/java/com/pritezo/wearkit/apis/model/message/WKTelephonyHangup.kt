package com.pritezo.wearkit.apis.model.message

/** The device asked to hang up a call. */
class WKTelephonyHangup
