package com.pritezo.wearkit.apis.model.dial

/** The parts for a custom dial. */
class WKDialStyleResources
