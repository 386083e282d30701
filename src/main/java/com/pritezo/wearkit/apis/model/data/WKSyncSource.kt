package com.pritezo.wearkit.apis.model.data

/** Whose data a stored record is. */
class WKSyncSource
