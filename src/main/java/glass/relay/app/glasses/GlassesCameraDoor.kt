package glass.relay.app.glasses

import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.conversation.SilentMode
import glass.relay.bridge.glasses.GlassesBLEPhoto
import glass.relay.bridge.glasses.GlassesCameraAction
import glass.relay.bridge.glasses.GlassesCameraRequest
import glass.relay.bridge.glasses.GlassesRefusal
import glass.relay.bridge.glasses.GlassesTapPictures
import glass.relay.bridge.glasses.Stills
import glass.relay.bridge.meet.MeetLanguage
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Wires the glasses' camera: the Bluetooth picture source and the
 * camera action that answers camera requests.
 */
class GlassesCameraDoor(private val app: RelayApplication) {

    /** Called with each camera request's action once it is answered. */
    @Volatile
    var answered: ((GlassesCameraRequest.Action, GlassesRefusal?) -> Unit)? = null

    /** Runs the delayed tasks of the picture source and the camera action. */
    private val clock: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        // Daemon threads, so these executors never keep the process alive on their own.
        Thread(it, "relay-glasses-camera").apply { isDaemon = true }
    }

    /** Camera requests are handled on their own single thread, one at a time. */
    private val asks: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "relay-camera-ask").apply { isDaemon = true }
    }

    /** Fetches Bluetooth pictures off the caller's thread. */
    private val bringing: ExecutorService = Executors.newSingleThreadExecutor {
        // A single thread, so audio tasks run one at a time in the order they are handed over.
        Thread(it, "relay-ble-photo").apply { isDaemon = true }
    }

    // How many camera requests are asked and not yet answered.
    private val openingCount = AtomicInteger(0)

    // Pictures taken on the glasses arrive over Bluetooth and are kept
    // through the app's imports.
    val pictures = GlassesTapPictures(
        camera = app.glasses.camera,
        keep = { photo, path -> app.imports.keepBluetoothPicture(photo.data, path) },
        schedule = { delayMs, task ->
            clock.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS); Unit },
        run = { task -> bringing.execute { task() } },
        log = { Diag.i(TAG, it) },
    )

    /**
     * Consent, silent mode and language are read on every request, so a changed setting applies to
     * the next one. The returned function cancels a scheduled task without interrupting one
     * already running.
     */
    private val action = GlassesCameraAction(
        camera = app.glasses.camera,
        stills = Stills(File(app.filesDir, "stills")),
        consentGiven = { RelayPrefs(app).consentGiven },
        silent = { SilentMode(RelayPrefs(app).quiet) },
        language = ::language,
        schedule = { delayMs, task ->
            val scheduled = clock.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
            ({ scheduled.cancel(false); Unit })
        },
        log = { Diag.i(TAG, it) },
        note = { Diag.state(TAG, it) },
    )

    val atWork: Boolean get() = openingCount.get() > 0

    init {
        // A photo counts as landed once the picture source delivers one,
        // waiting 6 seconds at the most.
        action.photoLanded = { pictures.waitForPicture(6_000) }
        // Whether the current chapter of the picture source is a voice photo.
        action.voicePhoto = { pictures.chapter?.voicePhoto() == true }
        // What the glasses' camera reports (a tap on the temple, the shutter) reaches the picture source.
        app.glasses.camera.watchCamera(::camera)
    }

    // Counts open camera requests and passes each answer on.
    init {
        action.cameraAsked = { openingCount.incrementAndGet() }
        // The count drops before the listener runs, so the listener sees atWork without this
        // request. answered is read on each answer, so a listener set later still gets the answers
        // that follow.
        action.cameraAnswered = { request, refusal ->
            openingCount.decrementAndGet()
            request.action?.let { answered?.invoke(it, refusal) }
        }
    }

    internal fun language(): String? {
        val locales = app.resources.configuration.locales
        // All configured locales are passed in their preference order, not only the first.
        return MeetLanguage.of((0 until locales.size()).map { locales.get(it) })
    }

    /** Hands a camera request to the camera action on the asks thread. */
    fun ask(request: GlassesCameraRequest, send: (String, JSONObject) -> Boolean) {
        // One thread takes the requests in arrival order, so a request waits until cameraAction
        // returns for the one before it.
        asks.execute { action.cameraAction(request, send) }
    }

    /** Passes a camera event from the glasses to the picture source. */
    fun camera(event: GlassesBLEPhoto.Camera) {
        pictures.camera(event)
    }

    private companion object {
        const val TAG = "RelayGlassesCamera"
    }
}
