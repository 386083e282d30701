package com.pritezo.wearkit.apis.model.dial

/** What a custom dial must fit. */
class WKDialStyleConstraint
