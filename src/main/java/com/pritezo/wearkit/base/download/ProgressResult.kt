package com.pritezo.wearkit.base.download

/** A progress step in percent; the last step carries the result in [data]. */
data class ProgressResult<T> @JvmOverloads constructor(
    val progress: Int,
    val data: T? = null,
)
