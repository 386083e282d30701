package com.pritezo.wearkit.apis.model.data

/** A day's heart-rate variability. */
class WKHRVDaily
