package com.pritezo.wearkit.base.utils

/**
 * A value that may be absent, for streams that cannot carry null (RxJava 3).
 */
data class Optional<T>(val value: T?) {
    val isPresent: Boolean get() = value != null

    fun get(): T = value ?: throw NoSuchElementException("No value present")

    companion object {
        @JvmStatic
        fun <T> empty(): Optional<T> = Optional(null)
    }
}
