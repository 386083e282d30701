/*
 * Turns one GlassesCameraRequest into a camera move and sends a single "glasses.camera.result"
 * JSON answer through the caller's send function. The request's own step, fed consent, silent mode
 * and language, decides whether to refuse or to act. Acting takes a photo or starts or stops
 * video, and any exception while acting becomes a refusal answer instead of escaping. cameraAsked
 * runs first and cameraAnswered runs last, even when sending fails. Filming state and one pending
 * auto-stop timer are shared by cameraAction, startFilming and that timer's callback.
 */
package glass.relay.bridge.glasses

import glass.relay.bridge.conversation.SilentMode
import org.json.JSONObject

/** Carries out a glasses camera request. */
class GlassesCameraAction(
    private val camera: GlassesCamera,
    private val stills: Stills?,
    private val consentGiven: () -> Boolean,
    private val silent: () -> SilentMode,
    private val language: () -> String? = { null },
    private val schedule: (delayMs: Long, run: () -> Unit) -> (() -> Unit)?,
    private val log: (String) -> Unit = {},
    private val note: (String) -> Unit = log,
) {
    /** The landed-picture sink, if present. */
    @Volatile
    var photoLanded: (() -> LandedPicture?)? = null

    /** The voice-started AI shot check, if present. */
    @Volatile
    var voicePhoto: (() -> Boolean)? = null

    /** The camera-asked hook, if present. */
    @Volatile
    var cameraAsked: ((GlassesCameraRequest) -> Unit)? = null

    /** The camera-answered hook, if present. */
    @Volatile
    var cameraAnswered: ((GlassesCameraRequest, GlassesRefusal?) -> Unit)? = null

    private val lock = Any()
    // The cancel function that schedule returned for the current clip's auto-stop, or null; it is
    // read and replaced only under lock.
    private var filmTimer: (() -> Unit)? = null

    /** Whether filming is running. */
    @Volatile
    var filming: Boolean = false
        private set

    /** Carries out one camera request. */
    fun cameraAction(request: GlassesCameraRequest, send: (type: String, data: JSONObject) -> Boolean) {
        // Stays null for a refused step and for a successful act, so cameraAnswered gets a refusal
        // only when acting failed.
        var refusal: GlassesRefusal? = null
        var landed: LandedPicture? = null
        cameraAsked?.invoke(request)
        try {
            val answer: JSONObject = when (val step = request.step(consentGiven(), silent(), language())) {
                is GlassesCameraStep.Refuse -> {
                    log("RelayVideo: refused ${request.actionWord} for ${request.requestId} — ${step.reason}")
                    request.answer(filming, step.reason)
                }

                is GlassesCameraStep.Act -> {
                    try {
                        var filed: LandedPicture? = null
                        var outcome: Boolean? = null
                        when (step.action) {
                            GlassesCameraRequest.Action.Photo -> {
                                if (!camera.connected()) camera.connect(CONNECT_TIMEOUT_MS).getOrThrow()
                                // When the voice-started check claims this shot, the shutter is
                                // not tripped and no picture is filed, so outcome stays null.
                                if (voicePhoto?.invoke() == true) {
                                    log("RelayVideo: photo for ${request.requestId} taken as the chapter's AI shot")
                                } else {
                                    camera.tripShutter().getOrThrow()
                                    val landedNow = photoLanded
                                    // Without a sink, outcome stays null rather than false.
                                    if (landedNow != null) {
                                        filed = landedNow()
                                        outcome = filed != null
                                    }
                                }
                            }

                            GlassesCameraRequest.Action.VideoStart -> {
                                startFilming(request.seconds)
                            }

                            GlassesCameraRequest.Action.VideoStop -> {
                                stopFilming()
                            }
                        }
                        log("RelayVideo: ${request.actionWord} done for ${request.requestId}")
                        val done = request.answer(filming, landed = outcome, picture = filed)
                        // Set only after the answer is built, so a failure while building it
                        // leaves no still to keep.
                        landed = filed
                        done
                    } catch (e: Exception) {
                        // The catch swallows the interrupt, so the thread's flag is set again for
                        // callers further up.
                        if (e is InterruptedException) Thread.currentThread().interrupt()
                        val err = e as? GlassesRefusal
                        val detail = err?.message ?: e.message ?: e.javaClass.simpleName
                        if (GlassesCameraWords.byDesign(err)) {
                            note("RelayVideo: ${request.actionWord} for ${request.requestId} answered video_unsupported: no video is started on these glasses from this phone")
                        } else {
                            log("RelayVideo: ${request.actionWord} failed for ${request.requestId} — ${err?.reason ?: detail}")
                        }
                        // Any exception other than a GlassesRefusal is wrapped as TransferFailed
                        // carrying its message or class name.
                        refusal = err ?: GlassesRefusal(GlassesRefusal.Kind.TransferFailed, detail)
                        request.answer(filming, detail, reason = GlassesCameraWords.answerReason(err))
                    }
                }
            }
            send("glasses.camera.result", answer)
            // Keep the still only when the answer carries it.
            val picture = landed
            // A still is kept only when it landed and the built answer actually includes a
            // picture.
            if (picture != null && answer.has("picture")) {
                stills?.keep(picture.shown, picture.mime, request.requestId)
            }
        } finally {
            // Runs in finally, so the hook hears every request even when send or keeping the still
            // throws.
            cameraAnswered?.invoke(request, refusal)
        }
    }

    /**
     * Start the video. With [seconds], the video is stopped again on its own
     * after that many seconds.
     */
    @Throws(GlassesRefusal::class, InterruptedException::class)
    fun startFilming(seconds: Int? = null) {
        if (!camera.startsVideo) {
            throw GlassesCameraWords.cannotFilmRefusal(language(), "this phone starts no video on these glasses")
        }
        if (!camera.connected()) camera.connect(CONNECT_TIMEOUT_MS).getOrThrow()
        camera.startVideo().getOrThrow()
        filming = true
        // With seconds = 30 the stop is scheduled after 30000 ms; runCatching drops a stopVideo
        // failure inside the timer.
        val timer = seconds?.let { secs ->
            schedule(secs * 1000L) {
                log("RelayVideo: ${secs} s are up, stopping the video")
                runCatching { stopFilming(fromTimer = true) }
            }
        }
        // The handle is swapped under the lock, but the old timer is cancelled outside it.
        val previous = synchronized(lock) {
            val p = filmTimer
            filmTimer = timer
            p
        }
        previous?.invoke() // a stale timer of a replaced recording must not cut this one short
    }

    /** Close the video and cancel the clip's counted timeout if one was set. */
    fun stopFilming() = stopFilming(fromTimer = false)

    /**
     * The body behind [stopFilming]. When the timer itself stops the video, the
     * timer is not cancelled again.
     */
    private fun stopFilming(fromTimer: Boolean) {
        val previous = synchronized(lock) {
            val p = filmTimer
            filmTimer = null
            p
        }
        // The timer stopping the clip does not cancel itself.
        if (!fromTimer) previous?.invoke()
        // Cleared before stopVideo, so filming reads false even when stopping then throws.
        filming = false
        camera.stopVideo().getOrThrow()
    }

    companion object {
        /**
         * Used by both the photo and the video paths when no connection is open yet.
         */
        const val CONNECT_TIMEOUT_MS = 4000L
    }
}
