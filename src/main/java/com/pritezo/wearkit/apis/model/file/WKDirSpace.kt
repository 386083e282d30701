package com.pritezo.wearkit.apis.model.file

/** Space of a device folder in bytes; -1 when unknown. */
data class WKDirSpace(val totalSize: Long, val freeSize: Long)
