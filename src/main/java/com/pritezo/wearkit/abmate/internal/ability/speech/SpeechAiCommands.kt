/*
 * Wraps the device requests for AI chat state, record state and one glass config write as RxJava
 * Completables. Each public function builds a request and hands it to sendRequest, which sends it
 * through connector.commManager and turns the callback into completion or an error. Only the
 * record-state call checks the device result; the others complete on any result.
 */
package com.pritezo.wearkit.abmate.internal.ability.speech

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.galvozo.devicemanager.cmd.request.AIChatStateRequest
import com.galvozo.devicemanager.cmd.request.AIRecordStateRequest
import com.galvozo.devicemanager.cmd.request.GlassConfigRequest
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import io.reactivex.rxjava3.core.Completable
import java.util.concurrent.TimeoutException

internal object SpeechAiCommands {

    fun sendChatState(connector: InternalConnector, mode: Int): Completable {
        // The mode is cut to one byte, so AI_CHAT_ERROR (0xFF) is sent as byte -1.
        return sendRequest(connector, AIChatStateRequest(mode.toByte()))
    }

    fun sendRecordState(
        connector: InternalConnector,
        scene: WKSpeechSession.Scene,
        start: Boolean,
    ): Completable {
        // Scenes other than RECORD and CALL_RECORD map to null and fail at once, without sending
        // anything.
        val recordType = recordSceneToType(scene)
            ?: return Completable.error(
                WKSpeechSession.Exception(
                    255,
                    "unsupported record scene=$scene"
                )
            )
        // This call succeeds only if the device replies with a number equal to zero; a result of 1
        // or null becomes a rejection error.
        return sendRequest(
            connector,
            AIRecordStateRequest(recordType, (if (start) AI_RECORD_START else AI_RECORD_STOP).toByte()),
            resultOk = { result -> result is Number && result.toInt() == 0 }
        )
    }

    fun setAiServiceAuthed(connector: InternalConnector): Completable {
        return sendRequest(
            connector,
            GlassConfigRequest(0x8b.toByte(), byteArrayOf(0x01, 0x01))
        )
    }

    private fun sendRequest(
        connector: InternalConnector,
        request: Request,
        resultOk: (Any?) -> Boolean = { true },
    ): Completable {
        // Completable.create runs once per subscription, so nothing is sent until subscribe, and
        // each subscribe sends a new request.
        return Completable.create { emitter ->
            connector.commManager.sendRequest(request, object : DeviceCommManager.RequestCallback {
                override fun onComplete(request: Request, result: Any?) {
                    // Calling onError after disposal would send the error to RxJavaPlugins as
                    // undeliverable, so callbacks that arrive late are dropped.
                    if (emitter.isDisposed) return
                    if (resultOk(result)) {
                        emitter.onComplete()
                    } else {
                        emitter.onError(
                            WKSpeechSession.Exception(
                                255,
                                "request rejected result=$result"
                            )
                        )
                    }
                }

                override fun onTimeout(request: Request) {
                    if (!emitter.isDisposed) {
                        emitter.onError(TimeoutException("request timeout"))
                    }
                }
            })
        }
    }
}
