package com.pritezo.wearkit.apis.model.data

/** A sport record without its detail. */
class WKSportSummary
