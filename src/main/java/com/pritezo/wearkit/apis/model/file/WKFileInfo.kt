package com.pritezo.wearkit.apis.model.file

/** A file on the device; [size] is -1 when unknown. */
data class WKFileInfo(val name: String, val size: Long)
