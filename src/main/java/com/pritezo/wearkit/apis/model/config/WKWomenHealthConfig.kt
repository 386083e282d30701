package com.pritezo.wearkit.apis.model.config

/** The cycle-tracking settings. */
class WKWomenHealthConfig
