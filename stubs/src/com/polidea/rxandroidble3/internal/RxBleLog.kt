// Stand-in for com.polidea.rxandroidble3.internal.RxBleLog (RxAndroidBle, not served here): logs through
// android.util.Log.
package com.polidea.rxandroidble3.internal

import android.util.Log

object RxBleLog {
    private const val TAG = "RxBle"

    @JvmStatic
    fun e(throwable: Throwable?, message: String, vararg args: Any?) {
        Log.e(TAG, if (args.isEmpty()) message else String.format(message, *args), throwable)
    }
}
