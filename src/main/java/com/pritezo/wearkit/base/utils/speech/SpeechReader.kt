/*
 * Defines a PCM byte stream source; pause, resume and duration default to no-ops.
 */
package com.pritezo.wearkit.base.utils.speech

import io.reactivex.rxjava3.core.Observable

interface SpeechReader {
    fun read(): Observable<ByteArray>
    fun pause() {}
    fun resume() {}
    fun durationMs(): Long = 0
}
