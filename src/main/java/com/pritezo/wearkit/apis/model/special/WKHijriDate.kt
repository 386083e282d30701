package com.pritezo.wearkit.apis.model.special

/** A date of the Hijri calendar. */
class WKHijriDate
