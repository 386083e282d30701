package com.pritezo.wearkit.base.utils

/** Bit flags held in an Int. */
object FlagUtil {
    /** True when every bit of [flag] is set in [value]. */
    @JvmStatic
    fun isFlagEnabled(value: Int, flag: Int): Boolean = value and flag == flag

    @JvmStatic
    fun addFlag(value: Int, flag: Int): Int = value or flag

    @JvmStatic
    fun clearFlag(value: Int, flag: Int): Int = value and flag.inv()
}
