/*
 * Exposes the record ability as a view of the shared SpeechAiSessionImpl, reading its pause state
 * and record duration. Pause, resume and text input always fail with WKUnsupportedException.
 */
package com.pritezo.wearkit.abmate.internal.ability.speech

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import io.reactivex.rxjava3.core.Completable

internal class SpeechAiRecordImpl(
    private val sessionImpl: SpeechAiSessionImpl,
) : WKSpeechAiAbility.Record {

    override val isSupportPause: Boolean get() = false

    /**
     * Still reads the session's pause flag, even though pause() cannot set it here.
     */
    override val isPaused: Boolean get() = sessionImpl.isRecordPaused

    override fun pause(): Completable = Completable.error(WKUnsupportedException())

    override fun resume(): Completable = Completable.error(WKUnsupportedException())

    override val isSupportText: Boolean get() = false

    override fun sendTextSource(text: String, isComplete: Boolean): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override val lang: Byte? get() = null

    override val durationMs: Long get() = sessionImpl.recordDurationMs
}
