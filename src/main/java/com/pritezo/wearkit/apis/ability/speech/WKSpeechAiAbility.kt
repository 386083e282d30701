/*
 * Declares the contract for speech-AI features on a connected device, split into nested interfaces
 * reached through one property each: sessions, ask, chat, dial, translate, audio playback and
 * recording. Sending text, errors and control commands returns Rx Completable, and text is sent as
 * pieces that each carry an isComplete flag. Input from the device arrives through Observables,
 * observeMessage for messages and Session.observeDeviceSession for sessions. The top-level
 * isSupport covers the whole feature, while Session, Chat, Player and Record have their own finer
 * support checks.
 */
package com.pritezo.wearkit.apis.ability.speech

import com.pritezo.wearkit.apis.model.speech.WKChatTranslateMode
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslateLang
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.io.File

interface WKSpeechAiAbility {

    fun isSupport(): Boolean

    /**
     * Candidate AI SDKs; the result of initialising one of them is reported back through
     * setAiSDKInitResult.
     */
    val suggestAiSDKs: List<WKSpeechAiSDK>

    val session: Session

    val ask: Ask

    val chat: Chat

    val dial: Dial

    val translate: Translate

    val player: Player

    val record: Record

    /**
     * Observable ai message from device
     */
    fun observeMessage(): Observable<WKSpeechAiMessage>

    /**
     * Called after initializing the [aiSDK]
     */
    fun setAiSDKInitResult(aiSDK: WKSpeechAiSDK, success: Boolean): Completable

    interface Session {
        /**
         * Support is checked separately for sessions started by the app and for sessions started
         * by the device.
         */
        fun isSupportAppScene(scene: WKSpeechSession.Scene): Boolean
        fun isSupportDeviceScene(scene: WKSpeechSession.Scene): Boolean

        /**
         * Convenience overload that passes a null source, so implementers only need to supply the
         * two-argument version.
         */
        fun createAppSession(scene: WKSpeechSession.Scene): WKSpeechSession? {
            return createAppSession(scene, null)
        }

        /**
         * The nullable return lets an implementation decline to create a session, for example for
         * a scene that isSupportAppScene rejects.
         */
        fun createAppSession(scene: WKSpeechSession.Scene, source: WKSpeechSession.Source?): WKSpeechSession?
        fun observeDeviceSession(): Observable<WKSpeechSession>

        /**
         * Returns null when no session is active.
         */
        fun activeSession(): WKSpeechSession?
    }

    interface Ask {
        fun sendTextQuestion(text: String, isComplete: Boolean): Completable
        fun sendTextAnswer(text: String, isComplete: Boolean): Completable
        fun sendError(type: WKSpeechAiError, text: String): Completable
    }

    interface Chat {
        val isSupportText: Boolean
        fun sendTextQuestion(text: String, isComplete: Boolean): Completable
        fun sendTextAnswer(text: String, isComplete: Boolean): Completable
        fun sendError(type: WKSpeechAiError, text: String): Completable
    }

    interface Translate {
        /**
         * Nullable, so callers must handle the case where no language pair is available.
         */
        val lang: WKTranslateLang?
        fun sendTextSource(text: String, isComplete: Boolean): Completable
        fun sendTextTarget(text: String, isComplete: Boolean): Completable
        fun sendError(type: WKSpeechAiError, text: String): Completable
        /**
         * Chat translation is started with a mode and ended by the separate stopChatTranslate
         * call.
         */
        fun startChatTranslate(mode: WKChatTranslateMode): Completable
        fun stopChatTranslate(): Completable
        fun sendTtsReady(): Completable
    }

    interface Dial {
        /**
         * Unlike the Completable text calls, the image send is an Observable that emits Int values
         * while the file is transferred.
         */
        fun sendImage(file: File): Observable<Int>
        fun sendText(text: String, isComplete: Boolean): Completable
        fun sendError(type: WKSpeechAiError, text: String): Completable
    }

    interface Player {
        /**
         * Unlike the other groups, Player's start, write and stop return nothing, so they report
         * no failure through Rx types; PCM goes through write, with isFinal marking the last
         * chunk.
         */
        fun isSupport(scene: WKSpeechSession.Scene): Boolean
        fun start(sampleRate: Int, channels: Int)
        fun write(pcm: ByteArray, isFinal: Boolean)
        fun stop()
    }

    interface Record {
        val lang: Byte?
        val isSupportText: Boolean
        fun sendTextSource(text: String, isComplete: Boolean): Completable
        /**
         * Callers should check isSupportPause before pausing and read isPaused for the current
         * state.
         */
        fun pause(): Completable
        fun resume(): Completable
        val isPaused: Boolean
        val isSupportPause: Boolean
        val durationMs: Long
    }
}
