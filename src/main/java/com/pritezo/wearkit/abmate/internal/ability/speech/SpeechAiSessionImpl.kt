/*
 * Keeps at most one speech session alive at a time, whether the app asks for one or the device's
 * chat-state stream opens one, using an atomic slot as the single point of ownership. Device chat
 * states arrive through the repository subscription, and handleChatState turns them into opening,
 * closing or failing a CHAT session; newly opened sessions are pushed to subscribers of
 * observeDeviceSession. App sessions must pass the capability flags and, for some sources, the
 * connection check before they claim the slot. Every session is built with a callback that frees
 * the slot only while the slot still holds that exact session, and leaving CONNECTED releases some
 * sessions. release should be the last call; it stops both subscriptions and frees whatever
 * session still holds the slot.
 */
package com.pritezo.wearkit.abmate.internal.ability.speech

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.atomic.AtomicReference
import timber.log.Timber

/**
 * 协调语音会话生命周期：会话有两个来源——
 * 设备发起（经[observeDeviceSession]通知）和App发起（经[createAppSession]创建）。
 *
 * **两个关键状态（不要混淆）：**
 * - [currentSession]：**占用槽**——"是否已有会话"。非空即背压：设备来开会话时
 *   App 发起会创建失败，反之亦然，保证同一时刻只有一条会话在运行。
 * - [deviceSessionSubject]：设备发起的会话经此通知App；
 *   App发起的会话由 createAppSession 直接返回。
 */
internal class SpeechAiSessionImpl(
    private val connector: InternalConnector,
    private val messageSubject: Subject<WKSpeechAiMessage>,
) : WKSpeechAiAbility.Session {
    private val currentSession = AtomicReference<SpeechSessionImpl?>(null)
    private val disposables = CompositeDisposable()
    /** 设备会话通知：无订阅者时不创建设备会话。 */
    private val deviceSessionSubject = PublishSubject.create<WKSpeechSession>()

    init {
        // Subscriptions start in the constructor, so chat states can open device sessions as soon
        // as the object exists; both are kept in disposables so release can stop them.
        disposables.add(connector.abMateRepository.observeSpeechAiChatState()
            .subscribe({ handleChatState(it) },
                { Timber.tag(TAG).w(it, "speech chat state observe error") }))
        // This fires on every emitted state other than CONNECTED, not only on the change away from
        // it, so the same active session can be seen again while it still holds the slot.
        disposables.add(connector.observeConnectorState()
            .filter { it != ConnectorState.CONNECTED }
            .subscribe({
                val active = currentSession.get() ?: return@subscribe
                // APP 发起且非 DEVICE_CMD 的会话不随断连释放；只有非 APP 会话 / APP+CMD
                // 才在 disconnect 时主动 release。
                val needsAcl = active.origin != WKSpeechSession.Origin.APP ||
                        active.source == WKSpeechSession.Source.DEVICE_CMD
                if (!needsAcl) return@subscribe
                Timber.tag(TAG).w("connector left CONNECTED, release session scene=${active.scene}")
                // 253：断连释放
                active.releaseByDevice(253)
            }, { Timber.tag(TAG).w(it, "connector state observe error") }))
    }

    override fun observeDeviceSession(): Observable<WKSpeechSession> {
        // hide() hands out a plain Observable so callers cannot push into the subject; because it
        // is a PublishSubject, a subscriber sees only sessions created after it subscribed.
        return deviceSessionSubject.hide()
    }

    override fun createAppSession(
        scene: WKSpeechSession.Scene,
        source: WKSpeechSession.Source?,
    ): WKSpeechSession? {
        if (!isSupportAppScene(scene)) {
            Timber.tag(TAG).w("App create fail:unsupported scene=$scene")
            return null
        }
        // This is an early rejection that saves building a session; the compareAndSet below is
        // what settles concurrent creators.
        if (currentSession.get() != null) {
            Timber.tag(TAG).w("App create fail:exist")
            return null // 背压：当前已有会话（来自设备或App），拒绝新建
        }
        // Example: with a null source and isSupportOpus at 1, the result is DEVICE_CMD, which then
        // also requires CONNECTED; with any other opus value the result is DEVICE_SCO and no
        // connection check is applied.
        val resolvedSource = source ?: defaultAppSource()
        // DEVICE_CMD 来源依赖连接，未连接时拒绝创建。
        if (resolvedSource == WKSpeechSession.Source.DEVICE_CMD &&
            connector.connectorState != ConnectorState.CONNECTED
        ) {
            Timber.tag(TAG).w("App create fail:disconnect")
            return null
        }
        val session =
            SpeechSessionImpl(
                connector,
                WKSpeechSession.Origin.APP,
                scene,
                resolvedSource
            ) { clearActive(it) }
        // Another app call or a device chat state may have claimed the slot since the check above;
        // the losing caller releases the session it just built, so that session is not left open
        // without an owner.
        if (currentSession.compareAndSet(null, session)) {
            Timber.tag(TAG).i("App session create scene=$scene source=$resolvedSource")
            return session
        }
        Timber.tag(TAG).w("App create fail:race")
        session.release()
        return null
    }

    override fun isSupportAppScene(scene: WKSpeechSession.Scene): Boolean {
        if (!isSpeechAiSupport()) return false
        val chat = isChatSupported()
        return when (scene) {
            WKSpeechSession.Scene.RECORD -> chat && isRecordSupported()
            // CALL_RECORD needs every condition RECORD needs, plus the call-record flag.
            WKSpeechSession.Scene.CALL_RECORD -> chat && isRecordSupported() && isCallRecordSupported()
            WKSpeechSession.Scene.CHAT, WKSpeechSession.Scene.TRANSLATE -> chat
            else -> false
        }
    }

    override fun isSupportDeviceScene(scene: WKSpeechSession.Scene): Boolean {
        if (!isSpeechAiSupport()) return false
        // 设备侧目前仅支持 CHAT scene
        return scene == WKSpeechSession.Scene.CHAT && isChatSupported()
    }

    private fun isSpeechAiSupport(): Boolean = connector.isAbMateSpeechAiSupport()

    /**
     * Any value other than 0 counts as supported.
     */
    private fun isChatSupported(): Boolean = connector.abMateRepository.aiChatSupport.value != 0

    private fun isRecordSupported(): Boolean = connector.isAbMateRecordSupported()

    /**
     * Only an explicit false turns call recording off; an unset value counts as supported.
     */
    private fun isCallRecordSupported(): Boolean =
        connector.abMateRepository.supportCallRecord.value != false

    override fun activeSession(): WKSpeechSession? = currentSession.get()

    /** record 场景会话的暂停态（无 record 场景会话时返回 false）。 */
    internal val isRecordPaused: Boolean get() = recordSession()?.isPaused ?: false

    /** record 场景会话的累计录制时长 ms（无 record 场景会话时返回 0）。 */
    internal val recordDurationMs: Long get() = recordSession()?.durationMs ?: 0L

    private fun recordSession(): SpeechSessionImpl? =
        currentSession.get()?.takeIf { it.isRecordScene }

    /**
     * The compare-and-set uses this same instance, so a session that ends after it was replaced
     * cannot clear its successor from the slot.
     */
    private fun clearActive(session: SpeechSessionImpl) {
        currentSession.compareAndSet(session, null)
    }

    /** App 侧未显式指定 source 时的默认来源：支持 opus 时为 DEVICE_CMD，否则为 DEVICE_SCO。 */
    private fun defaultAppSource(): WKSpeechSession.Source =
        if (connector.abMateRepository.isSupportOpus.value == 1) WKSpeechSession.Source.DEVICE_CMD
        else WKSpeechSession.Source.DEVICE_SCO

    private fun handleChatState(rawState: Int) {
        val state = aiChatStateUnsigned(rawState)
        when (state) {
            // 1、2：设备开启会话
            1, 2 -> {
                // 无订阅者时不创建设备会话
                if (!deviceSessionSubject.hasObservers()) {
                    Timber.tag(TAG).w("Device create fail:no observer")
                    return
                }
                if (currentSession.get() != null) {
                    Timber.tag(TAG).w("Device create fail:exist")
                    return
                }
                // The raw value, not the unsigned state, is mapped to a source, and a null mapping
                // drops the event without a log.
                val source = aiChatStateToSource(rawState)
                if (source == null) return
                val session = SpeechSessionImpl(
                    connector,
                    WKSpeechSession.Origin.DEVICE,
                    WKSpeechSession.Scene.CHAT,
                    source
                ) { clearActive(it) }
                // This is the same race as in createAppSession; the losing session is released
                // with UNKNOWN and is never emitted to observers.
                if (currentSession.compareAndSet(null, session)) {
                    Timber.tag(TAG).i("Device session create scene=CHAT source=$source")
                    deviceSessionSubject.onNext(session)
                } else {
                    Timber.tag(TAG).w("Device create fail:race")
                    session.release(WKSpeechSession.Reason.UNKNOWN)
                }
            }
            // 0：设备关闭会话
            0 -> {
                // Example: with a RECORD session active, state 0 is ignored and no message is
                // sent; with no session at all, nothing is released but the message is still
                // emitted.
                val active = currentSession.get()
                if (active != null && active.scene != WKSpeechSession.Scene.CHAT) {
                    Timber.tag(TAG).w("Ignore CHAT close for active=${active.scene}")
                    return
                }
                active?.releaseByDevice(0)
                messageSubject.onNext(
                    WKSpeechAiMessage(
                        10001,
                        WKSpeechSession.Scene.CHAT
                    )
                )
            }
            // 255：设备侧错误
            255 -> {
                // Unlike state 0, an error with no active session does nothing and sends no
                // message.
                val active = currentSession.get() ?: return
                if (active.scene != WKSpeechSession.Scene.CHAT) {
                    Timber.tag(TAG).w("Ignore CHAT error for active=${active.scene}")
                    return
                }
                active.releaseByDevice(255)
            }
            else -> Timber.tag(TAG).w("ignore chat state=$state raw=$rawState")
        }
    }

    /**
     * Disposing first stops chat-state events from opening a new session after the slot is
     * cleared; getAndSet takes and empties the slot in one step.
     */
    fun release() {
        disposables.dispose()
        currentSession.getAndSet(null)?.release(WKSpeechSession.Reason.UNKNOWN)
    }

    companion object {
        private const val TAG = "AbMate#SpeechAbility"
    }
}
