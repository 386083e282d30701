/*
 * Turns glasses camera events into photos fetched over Bluetooth and filed in an album, unless a
 * chapter that takes camera events handles them itself. Each event is fed to a GlassesBLEPhoto
 * state machine under one lock. When that machine asks for the picture, bring fetches it through
 * the camera, hands it to meals and to the keep callback, and records it for waitForPicture. While
 * a picture is arriving, a single tick loop re-polls the machine every TICK_MS until it stops
 * arriving.
 */
package glass.relay.bridge.glasses

import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetFitness
import java.time.ZoneId

/**
 * The schedule callback delays a call by the given milliseconds and run executes a fetch. The keep
 * callback receives the photo and its album name, and its result decides whether the photo counts
 * as filed.
 */
class GlassesTapPictures(
    private val camera: GlassesCamera,
    private val keep: (GlassesPhoto, String) -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val schedule: (Long, () -> Unit) -> Unit,
    private val run: (() -> Unit) -> Unit,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val log: (String) -> Unit = {},
) {
    interface Chapter {
        fun takes(): Boolean
        fun voicePhoto(): Boolean
        fun camera(camera: GlassesBLEPhoto.Camera)
    }
    // Meals get the shot time and the picture bytes only while MeetFitness.takesGlassesPhoto
    // accepts the current chapter.
    interface Meals {
        fun current(): MeetChapter?
        fun photo(data: ByteArray)
        fun shot(atMs: Long)
    }

    private val tap = GlassesBLEPhoto()
    // Set in camera when arrival begins and cleared in tick when it ends, so at most one tick
    // chain is scheduled.
    private var ticking = false
    // The last kept picture and when it was kept; waitForPicture accepts it only if filedAtMs is
    // not before its own start.
    private var filed: LandedPicture? = null
    private var filedAtMs = 0L
    private val lock = Any()
    
    @Volatile var chapter: Chapter? = null
    @Volatile var meals: Meals? = null

    companion object {
        const val TICK_MS = 250L
        const val LANDED_WITHIN_MS = 6_000L
        const val POLL_MS = 150L
    }

    val isArriving: Boolean
        get() = synchronized(lock) { tap.isArriving }

    fun camera(event: GlassesBLEPhoto.Camera) {
        // A chapter that takes camera events handles them on its own.
        val at = chapter?.takeIf { it.takes() }
        if (at != null) {
            at.camera(event)
            return
        }
        val atMs = now()
        val act: GlassesBLEPhoto.Act
        val starts: Boolean = synchronized(lock) {
            act = tap.camera(event, atMs)
            if (event == GlassesBLEPhoto.Camera.TakingPhoto ||
                event == GlassesBLEPhoto.Camera.ShutterTripped
            ) {
                // The shot counts only if this very event moved the machine into Shutter, stamped
                // with this event's time; otherwise the event came during a shot already under
                // way.
                val shutterAt = tap.phase == GlassesBLEPhoto.Phase.Shutter &&
                    tap.shutterAtMs == atMs
                if (shutterAt) {
                    log(
                        if (event == GlassesBLEPhoto.Camera.ShutterTripped)
                            "RelayPhoto: the album shutter took a photo, bringing it over Bluetooth"
                        else "RelayPhoto: the glasses took a photo, bringing it over Bluetooth",
                    )
                } else {
                    val what = if (event == GlassesBLEPhoto.Camera.ShutterTripped)
                        "the shutter's yes" else "Taking photo"
                    log("RelayPhoto: $what ignored (${tap.phase}, our own shot)")
                }
            }
            // Only one tick loop runs while a picture is arriving.
            val first = tap.isArriving && !ticking
            if (first) ticking = true
            first
        }
        // The same shutter test is repeated under the lock, and meals are told outside it.
        if (pressed(event, atMs)) meals?.takeIf { MeetFitness.takesGlassesPhoto(it.current()) }
            ?.shot(atMs)
        // The act is applied after the lock is released, so the lock is not held while bring waits
        // on the camera.
        act(act)
        if (starts) {
            schedule(TICK_MS) { tick() }
        }
    }

    // With withinMs 1000, it checks at roughly 0, 150 … 900 ms, then once more after the loop
    // ends.
    fun waitForPicture(withinMs: Long, sleep: (Long) -> Unit = { Thread.sleep(it) }): LandedPicture? {
        val started = now()
        while (now() - started < withinMs) {
            synchronized(lock) { if (filedAtMs >= started) return filed }
            sleep(POLL_MS)
        }
        // This last check catches a picture filed during the final sleep.
        return synchronized(lock) { if (filedAtMs >= started) filed else null }
    }

    private fun pressed(event: GlassesBLEPhoto.Camera, atMs: Long): Boolean =
        synchronized(lock) {
            val armed = event == GlassesBLEPhoto.Camera.TakingPhoto ||
                event == GlassesBLEPhoto.Camera.ShutterTripped
            armed && tap.phase == GlassesBLEPhoto.Phase.Shutter && tap.shutterAtMs == atMs
        }

    internal fun tick() {
        val act: GlassesBLEPhoto.Act
        val keep: Boolean
        synchronized(lock) {
            act = tap.tick(now())
            if (tap.phase == GlassesBLEPhoto.Phase.Missed) log("RelayPhoto: no BLE picture in time")
            keep = tap.isArriving
            // Cleared under the lock so that the next camera event that starts an arrival can
            // schedule a fresh loop.
            if (!keep) ticking = false
        }
        act(act)
        if (keep) schedule(TICK_MS) { tick() }
    }

    private fun act(act: GlassesBLEPhoto.Act) {
        // Only AskPicture leads to a fetch; other acts need nothing here.
        if (act == GlassesBLEPhoto.Act.AskPicture) run(::bring)
    }

    internal fun bring() {
        val getting = now()
        // takePhoto yields a Result, and the time around it is reported in both branches.
        val photo = camera.takePhoto()
        val came = now()
        photo.onSuccess { photo ->
            log("RelayPhoto: BLE picture ${photo.data.size} bytes in ${came - getting} ms")
            // An empty picture is handled like a failure, and the machine is told it was refused.
            if (photo.data.isEmpty()) {
                synchronized(lock) { tap.refused(came) }
                return
            }
            // If the machine does not accept the arrival, the picture is dropped before meals or
            // the album see it.
            val shutterAt = synchronized(lock) { if (tap.arrived(came)) tap.shutterAtMs else null }
                ?: return
            meals?.takeIf { MeetFitness.takesGlassesPhoto(it.current()) }
            ?.photo(photo.data)
            // The album name comes from the shutter time in the current zone, not from the arrival
            // time.
            val name = GlassesBLEPhoto.albumName(shutterAt, zone())
            if (keep(photo, name)) {
                synchronized(lock) {
                    filed = LandedPicture(photo.data, photo.data, photo.mime)
                    filedAtMs = now()
                }
                log("RelayPhoto: filed $name in the album")
            }
        }.onFailure {
            val took = came - getting
            // A GlassesRefusal's reason is preferred over the exception message.
            val reason = (it as? GlassesRefusal)?.reason ?: it.message
            log("RelayPhoto: BLE picture failed after $took ms: $reason")
            synchronized(lock) { tap.refused(came) }
        }
    }
}
