/*
 * Shared helper that lets callers stop a recorder repeatedly, from any thread, without checking
 * state or handling exceptions.
 */
@file:JvmName("PhoneMicReaderKt")

package com.pritezo.wearkit.base.utils.speech

import android.media.AudioRecord

/**
 * 仅在处于 RECORDSTATE_RECORDING 时调用 stop()，异常被忽略。
 */
fun AudioRecord.stopIfRecording() {
    runCatching {
        if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            stop()
        }
    }
}
