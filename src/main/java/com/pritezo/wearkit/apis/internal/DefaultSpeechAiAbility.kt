package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.speech.WKChatTranslateMode
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslateLang
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.io.File

/**
 * Default/Unsupported Speech Ai Ability
 *
 * @suppress
 */
internal class DefaultSpeechAiAbility : WKSpeechAiAbility {

    /**
     * Reports the whole ability as unavailable; the session and player scene checks below also
     * answer false.
     */
    override fun isSupport(): Boolean = false

    /**
     * A new empty list is returned on each read, so there is never an SDK to initialise.
     */
    override val suggestAiSDKs: List<WKSpeechAiSDK>
        get() = listOf()

    override fun observeMessage(): Observable<WKSpeechAiMessage> {
        // Observable.never() emits no item, completion or error, so a subscriber stays attached
        // and idle until it disposes.
        return Observable.never()
    }

    override fun setAiSDKInitResult(aiSDK: WKSpeechAiSDK, success: Boolean): Completable {
        // Completes at once and ignores both arguments, so reporting an SDK init result succeeds
        // rather than failing like the send calls.
        return Completable.complete()
    }

    override val session: WKSpeechAiAbility.Session = object : WKSpeechAiAbility.Session {

        override fun isSupportDeviceScene(scene: WKSpeechSession.Scene): Boolean {
            return false
        }

        override fun isSupportAppScene(scene: WKSpeechSession.Scene): Boolean {
            return false
        }

        // Returns null for every scene and source, matching isSupportAppScene returning false;
        // callers must handle the null.
        override fun createAppSession(scene: WKSpeechSession.Scene, source: WKSpeechSession.Source?): WKSpeechSession? {
            return null
        }

        override fun activeSession(): WKSpeechSession? {
            return null
        }

        // A silent stream like observeMessage: no device session is ever delivered.
        override fun observeDeviceSession(): Observable<WKSpeechSession> {
            return Observable.never()
        }
    }

    override val ask = object : WKSpeechAiAbility.Ask {
        override fun sendTextQuestion(text: String, isComplete: Boolean): Completable {
            // Completable.error reports the failure only when subscribed, so calling this without
            // subscribing neither throws nor signals anything.
            return Completable.error(WKUnsupportedException())
        }

        override fun sendTextAnswer(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return Completable.error(WKUnsupportedException())
        }
    }

    override val chat = object : WKSpeechAiAbility.Chat {
        // Reports false, which matches the text senders below all failing.
        override val isSupportText: Boolean
            get() = false

        override fun sendTextQuestion(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendTextAnswer(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return Completable.error(WKUnsupportedException())
        }
    }

    override val translate = object : WKSpeechAiAbility.Translate {
        // There is no translation language pair, so the value is null rather than a default.
        override val lang: WKTranslateLang?
            get() = null

        override fun sendTextSource(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendTextTarget(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendTtsReady(): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun startChatTranslate(mode: WKChatTranslateMode): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun stopChatTranslate(): Completable {
            return Completable.error(WKUnsupportedException())
        }
    }

    override val dial = object : WKSpeechAiAbility.Dial {
        override fun sendText(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        // The stream errors immediately, with no Int progress values before the error.
        override fun sendImage(file: File): Observable<Int> {
            return Observable.error(WKUnsupportedException())
        }

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return Completable.error(WKUnsupportedException())
        }
    }

    override val record = object : WKSpeechAiAbility.Record {
        // All record state reads as idle: no language, no text or pause support, not paused, and a
        // duration of 0 ms.
        override val lang: Byte?
            get() = null
        override val isSupportText: Boolean
            get() = false
        override val isSupportPause: Boolean
            get() = false
        override val isPaused: Boolean
            get() = false
        override val durationMs: Long
            get() = 0L

        override fun sendTextSource(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        // Fails even though isPaused is always false, because pause and resume are not available
        // at all here.
        override fun pause(): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun resume(): Completable {
            return Completable.error(WKUnsupportedException())
        }
    }

    override val player = object : WKSpeechAiAbility.Player {
        override fun isSupport(scene: WKSpeechSession.Scene): Boolean {
            return false
        }

        override fun start(sampleRate: Int, channels: Int) {
            // Unlike the other sub-abilities, the player throws synchronously when called, so
            // callers need try/catch rather than an Rx error handler.
            throw WKUnsupportedException()
        }

        override fun write(pcm: ByteArray, isFinal: Boolean) {
            throw WKUnsupportedException()
        }

        override fun stop() {
            throw WKUnsupportedException()
        }
    }

}
