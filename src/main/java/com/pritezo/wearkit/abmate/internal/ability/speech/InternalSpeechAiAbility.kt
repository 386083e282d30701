/*
 * Provides the speech AI ability for AbMate devices. Only the session, recording, message stream,
 * suggested AI SDKs and auth reporting do any work; the ask, translate, player, chat and dial
 * parts refuse every call with WKUnsupportedException. The message subject, session and record are
 * all built lazily. The session is always built before the record and before the message stream is
 * handed out, and it gets the same subject that observeMessage() exposes. release() tears down the
 * session only if it was ever built.
 */
package com.pritezo.wearkit.abmate.internal.ability.speech

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.speech.WKChatTranslateMode
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslateLang
import com.pritezo.wearkit.base.utils.FlagUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.io.File

class InternalSpeechAiAbility(private val connector: InternalConnector) : WKSpeechAiAbility {

    /**
     * Serialized so messages pushed from different threads reach subscribers one at a time.
     */
    private val messageSubjectLazy = lazy { PublishSubject.create<WKSpeechAiMessage>().toSerialized() }
    private val messageSubject: Subject<WKSpeechAiMessage>
        get() = messageSubjectLazy.value

    /**
     * Gets the shared subject, so whatever the session pushes reaches observeMessage()
     * subscribers.
     */
    private val sessionLazy = lazy {
        SpeechAiSessionImpl(
            connector = connector,
            messageSubject = messageSubject,
        )
    }

    override val session: WKSpeechAiAbility.Session
        get() = sessionLazy.value

    /**
     * Reads sessionLazy only to force it to be built. The block's result is passed straight
     * through.
     */
    private inline fun <T> sessionSync(crossinline block: () -> T): T {
        // Ensures the session is created before running the block.
        sessionLazy.value
        return block()
    }

    /**
     * Builds the session first, then wraps that same session instance.
     */
    private val recordLazy = lazy {
        sessionSync {}
        SpeechAiRecordImpl(sessionLazy.value)
    }
    override val record: WKSpeechAiAbility.Record
        get() = recordLazy.value

    override fun observeMessage(): Observable<WKSpeechAiMessage> {
        sessionSync {}
        // hide() stops callers from casting the stream back to a Subject and pushing messages into
        // it.
        return messageSubject.hide()
    }

    /**
     * Each method returns a Completable that fails when subscribed, rather than throwing when
     * called.
     */
    override val ask: WKSpeechAiAbility.Ask = object : WKSpeechAiAbility.Ask {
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

    override val translate: WKSpeechAiAbility.Translate = object : WKSpeechAiAbility.Translate {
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

            // Always null, since no translation language is ever set here.
            override val lang: WKTranslateLang?
                get() = null
        }

    override fun isSupport(): Boolean {
        return isAbMateSpeechAiSupport(connector)
    }

    /**
     * Unlike the other parts, these methods throw right away. isSupport is false for every scene,
     * so callers can check it first.
     */
    override val player: WKSpeechAiAbility.Player = object : WKSpeechAiAbility.Player {
            override fun isSupport(scene: WKSpeechSession.Scene): Boolean {
                return false
            }

            override fun start(sampleRate: Int, channels: Int) {
                throw WKUnsupportedException()
            }

            override fun write(pcm: ByteArray, isFinal: Boolean) {
                throw WKUnsupportedException()
            }

            override fun stop() {
                throw WKUnsupportedException()
            }
        }

    override val chat: WKSpeechAiAbility.Chat = object : WKSpeechAiAbility.Chat {
            // Always false, matching the unsupported text methods below.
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

    override val dial: WKSpeechAiAbility.Dial = object : WKSpeechAiAbility.Dial {
            override fun sendText(text: String, isComplete: Boolean): Completable {
                return Completable.error(WKUnsupportedException())
            }

            // Fails at once, before any progress value is emitted.
            override fun sendImage(file: File): Observable<Int> {
                return Observable.error(WKUnsupportedException())
            }

            override fun sendError(type: WKSpeechAiError, text: String): Completable {
                return Completable.error(WKUnsupportedException())
            }
        }

    /**
     * Worked out again on each read from the repository's current aiKitSupport value, with a
     * missing value read as 0. Entries are added in a fixed order, StarBurst before EyeEar, so the
     * list holds zero, one or two SDKs.
     */
    override val suggestAiSDKs: List<WKSpeechAiSDK> get() {
        val support = connector.abMateRepository.aiKitSupport.value ?: 0
        return ArrayList<WKSpeechAiSDK>(2).apply {
            // Bit 1: StarBurst, bit 2: EyeEar
            if (FlagUtil.isFlagEnabled(support, 1)) add(WKSpeechAiSDK.STAR_BURST)
            if (FlagUtil.isFlagEnabled(support, 2)) add(WKSpeechAiSDK.EYE_EAR)
        }
    }

    /**
     * aiSDK is not used. Only a success is sent to the device as an authorization, and a failure
     * completes without sending anything.
     */
    override fun setAiSDKInitResult(aiSDK: WKSpeechAiSDK, success: Boolean): Completable {
        return if (success) {
            SpeechAiCommands.setAiServiceAuthed(connector)
        } else {
            Completable.complete()
        }
    }

    /**
     * The isInitialized check keeps release() from building a session just to release it. The
     * subject and the record are left as they are.
     */
    fun release() {
        if (sessionLazy.isInitialized()) {
            sessionLazy.value.release()
        }
    }
}
