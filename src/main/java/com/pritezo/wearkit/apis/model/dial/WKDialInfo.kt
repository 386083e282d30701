package com.pritezo.wearkit.apis.model.dial

/** A dial on the device. */
class WKDialInfo
