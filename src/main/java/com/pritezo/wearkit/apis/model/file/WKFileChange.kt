package com.pritezo.wearkit.apis.model.file

/** Files added or removed on the device. */
class WKFileChange
