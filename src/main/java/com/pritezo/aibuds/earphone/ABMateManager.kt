/*
 * Wraps each glasses command in one of three forms: plain Kotlin callbacks, an RxJava Completable
 * or a Single. Each form sends one request through the repository's comm manager, with a callback
 * object that reads the reply. In the Rx forms the request goes out only on subscription, since
 * Completable.create and Single.create run their body once per subscriber. Long text is sent as a
 * chain of UTF-8-sized parts. Each part's callback is given the chunk list, its index and this
 * manager.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.cmd.request.DeleteFileRequest
import com.galvozo.devicemanager.cmd.request.FinderRequest
import com.galvozo.devicemanager.cmd.request.GlassCameraCloseRequest
import com.galvozo.devicemanager.cmd.request.GlassCameraStartStreamingRequest
import com.galvozo.devicemanager.cmd.request.GlassCameraTurnOnRequest
import com.galvozo.devicemanager.cmd.request.GlassConfigRequest
import com.galvozo.devicemanager.cmd.request.GlassCurrentVolumeRequest
import com.galvozo.devicemanager.cmd.request.GlassFileManageRequest
import com.galvozo.devicemanager.cmd.request.GlassFormatStorageSpaceRequest
import com.galvozo.devicemanager.cmd.request.GlassIsSupportVolumeRequest
import com.galvozo.devicemanager.cmd.request.GlassMediaFileCountRequest
import com.galvozo.devicemanager.cmd.request.GlassSetTimeRequest
import com.galvozo.devicemanager.cmd.request.GlassStartOtaRequest
import com.galvozo.devicemanager.cmd.request.GlassWifiConfigRequest
import com.galvozo.devicemanager.cmd.request.GlassWordRequest
import com.galvozo.devicemanager.cmd.request.GlassWorkStateRequest
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import timber.log.Timber

/**
 * The glasses' commands: each builds its request, sends it through the repository's comm manager
 * and answers through the callback that reads its reply.
 */
class ABMateManager(val repository: ABMateRepository) {

    /**
     * A getter, so each use reads the repository's current comm manager rather than one captured
     * at construction.
     */
    private val commManager get() = repository.deviceCommManager

    /** Asks what the app shows once the link is up: device info, volume support and levels, work state. */
    fun refreshDeviceState() {
        // The three requests below go out with no callback, so a missing reply is not reported;
        // any reply still passes through the comm manager's publish step.
        repository.requestDeviceInfo()
        commManager.sendRequest(GlassIsSupportVolumeRequest())
        commManager.sendRequest(GlassCurrentVolumeRequest())
        commManager.sendRequest(GlassWorkStateRequest())
    }

    fun setGlassTime(onSuccess: (Int) -> Unit, onFail: () -> Unit) {
        commManager.sendRequest(GlassSetTimeRequest(), SetGlassTimeCallback(onSuccess, onFail))
    }

    fun getGlassWorkState(onSuccess: (Int) -> Unit, onFail: () -> Unit) {
        commManager.sendRequest(GlassWorkStateRequest(), GetGlassWorkStateCallback(onSuccess, onFail))
    }

    /** [type] is 0 system, 1 media, 2 call. */
    fun setGlassVolume(type: Int, volume: Int, onSuccess: () -> Unit, onFail: () -> Unit) {
        // Payload is two bytes, type then volume, each cut to its low 8 bits, so a volume of 256
        // would be sent as 0.
        commManager.sendRequest(
            GlassConfigRequest(GlassConfigRequest.CONFIG_GLASS_VOLUME, byteArrayOf(type.toByte(), volume.toByte())),
            SetGlassVolumeCallback(onSuccess, onFail),
        )
    }

    /** [mode] is [GlassCameraTurnOnRequest.MODE_RECORDING] or [GlassCameraTurnOnRequest.MODE_AI]. */
    fun turnOnCamera(mode: Int, onSuccess: (Int) -> Unit, onFail: () -> Unit) {
        commManager.sendRequest(GlassCameraTurnOnRequest(mode.toByte()), TurnOnCameraCallback(onSuccess, onFail))
    }

    /**
     * Nothing is sent until subscription, and each new subscription sends the request again.
     */
    fun finderRequest(mode: Int): Completable = Completable.create { emitter ->
        commManager.sendRequest(FinderRequest(mode.toByte()), FinderRequestCallback(emitter))
    }

    /** Closes the camera subsystem, which ends a Wi-Fi transfer, an OTA download or a stream. */
    fun turnOffSubSystem(): Completable = Completable.create { emitter ->
        commManager.sendRequest(GlassCameraCloseRequest(), TurnOffSubSystemCallback(emitter))
    }

    fun getMediaFileCountInternal(): Single<Int> = Single.create { emitter ->
        commManager.sendRequest(GlassMediaFileCountRequest(), GetMediaFileCountInternalCallback(emitter))
    }

    fun deleteMediaFileInternal(fileName: String): Single<Int> = Single.create { emitter ->
        commManager.sendRequest(DeleteFileRequest(fileName), DeleteMediaFileCallback(fileName, emitter))
    }

    fun clearMediaFileInternal(): Single<Int> = Single.create { emitter ->
        commManager.sendRequest(GlassFormatStorageSpaceRequest(), ClearMediaFileCallback(emitter))
    }

    /** Opens a Wi-Fi session on the glasses; the addresses of an earlier one are forgotten first. */
    fun setWifiConfigInternal(mode: Int, ssid: String, password: String, channel: Int): Completable =
        Completable.create { emitter ->
            repository.resetWifi()
            // The Wi-Fi reset runs on every subscription, before the request, so retrying the
            // Completable forgets the earlier session each time.
            commManager.sendRequest(
                GlassWifiConfigRequest(mode.toByte(), ssid, password, channel),
                SetWifiConfigInternalCallback(emitter),
            )
        }

    fun startPullFileInternal(): Completable = Completable.create { emitter ->
        commManager.sendRequest(GlassFileManageRequest(), StartPullFileInternalCallback(emitter))
    }

    fun startOtaInternal(url: String): Completable = Completable.create { emitter ->
        commManager.sendRequest(GlassStartOtaRequest(url), StartOtaInternalCallback(emitter))
    }

    fun startRtspInternal(quality: Int): Completable = Completable.create { emitter ->
        commManager.sendRequest(GlassCameraStartStreamingRequest(quality), StartRtspCallback(emitter))
    }

    /**
     * Sends the whole word as one request, however long; the comm manager splits it into frames
     * when it exceeds maxPayloadSize.
     */
    fun sendWordContent(word: String, onResult: (Boolean) -> Unit) {
        commManager.sendRequest(
            GlassWordRequest(GlassWordRequest.CONFIG_WORD_CONTENT, word.toByteArray(Charsets.UTF_8)),
            SendWordContentCallback(onResult),
        )
    }

    /** Sends [word] in parts of at most maxMtu - 10 UTF-8 bytes, each after the one before was taken. */
    fun sendWordContentInPackets(word: String, maxMtu: Int, onResult: (Boolean) -> Unit) {
        // A maxMtu of 30 gives parts of at most 20 UTF-8 bytes; any maxMtu of 11 or less gives 1.
        val chunks = chunkByUtf8Bytes(word, (maxMtu - WORD_PACKET_MARGIN).coerceAtLeast(1))
        // An empty word sends nothing and reports success at once.
        if (chunks.isEmpty()) {
            onResult(true)
            return
        }
        sendWordContentPacketAtIndex(chunks, 0, onResult)
    }

    /**
     * index must lie within chunks. The callback gets the chunks, the index and this manager so it
     * can go on to the following part.
     */
    fun sendWordContentPacketAtIndex(chunks: List<String>, index: Int, onResult: (Boolean) -> Unit) {
        Timber.tag(TAG).d("word packet %d/%d", index + 1, chunks.size)
        commManager.sendRequest(
            GlassWordRequest(GlassWordRequest.CONFIG_WORD_CONTENT, chunks[index].toByteArray(Charsets.UTF_8)),
            SendWordContentPacketAtIndexCallback(index, chunks, onResult, this),
        )
    }

    /**
     * Splits only at code-point boundaries, so no character is cut, surrogate pairs included. A
     * single character wider than maxBytes still gets a part of its own.
     */
    private fun chunkByUtf8Bytes(text: String, maxBytes: Int): List<String> {
        val chunks = mutableListOf<String>()
        var start = 0
        var bytes = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // The UTF-8 length of the code point: é takes 2 bytes, 中 takes 3 and an emoji takes 4.
            val size = when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            // The i > start test keeps each part non-empty. With maxBytes 4 and "ab中", a and b
            // give 2 bytes and 中 would make 5, so "ab" is cut and 中 starts the next part.
            if (bytes + size > maxBytes && i > start) {
                chunks.add(text.substring(start, i))
                start = i
                bytes = 0
            }
            bytes += size
            // Steps over both chars of a supplementary code point so its low surrogate is not read
            // as a character of its own.
            i += Character.charCount(cp)
        }
        // Adds the last, unfinished part; empty text gives an empty list.
        if (start < text.length) chunks.add(text.substring(start))
        return chunks
    }

    private companion object {
        const val TAG = "AbMate#Manager"
        const val WORD_PACKET_MARGIN = 10
    }
}
