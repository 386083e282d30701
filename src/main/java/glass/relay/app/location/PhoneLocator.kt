package glass.relay.app.location

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.location.LocationAccess
import glass.relay.bridge.location.LocationFix
import glass.relay.bridge.location.LocationOutcome
import glass.relay.bridge.location.LocationPermissionStep
import glass.relay.bridge.location.LocationRefusal
import glass.relay.bridge.location.LocationRequest
import glass.relay.bridge.location.bestLocationFix
import glass.relay.bridge.location.locationPermissionStep
import glass.relay.bridge.location.locationRefusalAfterAsking
import glass.relay.bridge.location.placeDescription
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Asks the phone where it is and answers with that fix, resolved to a place name when the
 * phone's geocoder can do so. Location permission is asked for once, on the phone's own screen.
 */
class PhoneLocator(private val context: Context) {
    /** Single daemon thread that locating runs on. */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "relay-location").apply { isDaemon = true } }

    /** True while the location permission prompt should be on the phone's screen. */
    private val _prompt = MutableStateFlow(false)
    val prompt: StateFlow<Boolean> = _prompt

    /** Threads for platform callbacks and blocking geocoder calls, so [worker] can wait on them. */
    private val worker2 = Executors.newCachedThreadPool { r -> Thread(r, "relay-location-io").apply { isDaemon = true } }

    /**
     * Where the phone is — or a refusal. Runs on [worker], since a location request blocks until
     * the phone finds a fix or the wait runs out.
     *
     * @param request not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun locate(request: LocationRequest, answer: (LocationOutcome) -> Unit) {
        worker.execute {
            // Any exception while locating becomes an Unavailable refusal, so answer still runs
            // for the request.
            val outcome = try {
                locateNow()
            } catch (e: Exception) {
                Diag.w(TAG, "locating failed", e)
                LocationOutcome.Refused(LocationRefusal.Unavailable)
            }
            answer(outcome)
        }
    }

    /**
     * Shows the prompt that was wanted earlier while it could not be asked, if access is still
     * undetermined.
     */
    fun askIfWanted() {
        if (!promptWanted) return
        // Cleared before the access check, so a wanted prompt is offered at most once, even when
        // access is already decided.
        promptWanted = false
        if (access() == LocationAccess.NotDetermined) _prompt.value = true
    }

    /** The question was shown; remember that it has been asked. */
    fun promptShown() {
        _prompt.value = false
        prefs.edit().putBoolean(ASKED, true).apply()
    }

    /** The grant screen has been dismissed, whatever the answer — whoever was asking, no longer is. */
    fun promptAnswered() {
        _prompt.value = false
        promptLatch?.countDown()
        // The capture service hears of the answer only when it granted access.
        if (access() == LocationAccess.Authorized) RelayCaptureService.locationGranted()
    }

    fun access(): LocationAccess {
        // Either fine or coarse permission counts as authorized.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        return when {
            granted -> LocationAccess.Authorized
            // Not granted after the prompt was shown counts as denied; ASKED is only set in
            // promptShown.
            prefs.getBoolean(ASKED, false) -> LocationAccess.Denied
            else -> LocationAccess.NotDetermined
        }
    }

    private fun appActive(): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        // Lower importance values rank higher, so this holds for the foreground level and above.
        return state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun locateNow(): LocationOutcome {
        authorize()?.let { return LocationOutcome.Refused(it) }
        val lm = context.getSystemService(LocationManager::class.java) ?: return LocationOutcome.Refused(LocationRefusal.Unavailable)
        val fresh = requestFix(lm)
        val here = fresh?.let(::fix)
        val platform = lastKnown(lm)?.let(::fix)
        // The choice between the fresh and the last-known reading is made by the shared module.
        val fix = bestLocationFix(here, platform) ?: return LocationOutcome.Refused(LocationRefusal.Unavailable)
        // A null place name still leaves the fix located, just unnamed.
        return LocationOutcome.Located(fix.copy(place = name(fix)))
    }

    /** Whether location can be read while the app is not in front. */
    private fun readableInPocket(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || RelayCaptureService.carriesLocation

    private fun authorize(): LocationRefusal? {
        return when (val step = locationPermissionStep(access(), appActive(), readableInPocket())) {
            LocationPermissionStep.Proceed -> null
            is LocationPermissionStep.Refuse -> {
                // Only a not-yet-asked refusal is remembered for askIfWanted; other refusals are
                // final for this request.
                if (step.refusal == LocationRefusal.NotYetAsked) promptWanted = true
                step.refusal
            }
            LocationPermissionStep.Ask -> {
                // Waits up to 90 seconds for the prompt to be answered.
                val latch = CountDownLatch(1)
                promptLatch = latch
                _prompt.value = true
                // Released by promptAnswered or after 90 seconds; either way access is read afresh
                // below, so the result never depends on which happened.
                latch.await(90_000L, TimeUnit.MILLISECONDS)
                // Cleared so a later answer does not reach this finished ask.
                promptLatch = null
                _prompt.value = false
                locationRefusalAfterAsking(access())
            }
        }
    }

    /** @return the first enabled provider of fused (API 31+), network and GPS, or null if none is. */
    private fun provider(lm: LocationManager): String? = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
        add(LocationManager.NETWORK_PROVIDER)
        add(LocationManager.GPS_PROVIDER)
    }.firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }

    /** Waits up to 8 seconds for a fresh fix; null if none arrives. */
    private fun requestFix(lm: LocationManager): Location? {
        val p = provider(lm) ?: return null
        val latch = CountDownLatch(1)
        var fix: Location? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val signal = CancellationSignal()
            // Callbacks arrive on worker2 because worker is its only thread and is blocked on the
            // latch here.
            lm.getCurrentLocation(p, signal, worker2) { fix = it; latch.countDown() }
            // After 8 seconds with no fix the pending request is cancelled and fix stays null.
            if (!latch.await(8_000, TimeUnit.MILLISECONDS)) signal.cancel()
        } else {
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) { fix = location; latch.countDown() }
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                // Turning the provider off mid-wait ends the wait early with no fix.
                override fun onProviderDisabled(provider: String) { latch.countDown() }
            }
            // The main looper delivers the callback, since this thread is blocked on the latch.
            lm.requestSingleUpdate(p, listener, Looper.getMainLooper())
            latch.await(8_000, TimeUnit.MILLISECONDS)
            // Removed whether or not an update came, so a late one is not delivered.
            lm.removeUpdates(listener)
        }
        return fix
    }

    /** @return the most recent last-known location across the enabled providers, or null. */
    private fun lastKnown(lm: LocationManager): Location? =
        runCatching { lm.getProviders(true) }.getOrDefault(emptyList())
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.elapsedRealtimeNanos }

    private fun fix(l: Location): LocationFix = LocationFix(
        latitude = l.latitude,
        longitude = l.longitude,
        accuracyMeters = if (l.hasAccuracy()) l.accuracy.toDouble() else 0.0,
        ageSeconds = maxOf(0L, SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1e9,
    )

    /**
     * Resolves the fix to a place description with the phone's geocoder, waiting at most 4 seconds;
     * null when no geocoder is present, it fails, or it takes too long.
     */
    @Suppress("MissingPermission")
    private fun name(fix: LocationFix): String? {
        if (!Geocoder.isPresent()) return null
        val coder = Geocoder(context, Locale.getDefault())
        val latch = CountDownLatch(1)
        var found: Address? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the geocoder answers through a listener; an empty list leaves found
            // null.
            coder.getFromLocation(fix.latitude, fix.longitude, 1) { address -> found = address.firstOrNull(); latch.countDown() }
        } else {
            // Before API 33 the call blocks, so it runs on worker2 where the 4-second wait can
            // bound it; a failure leaves found null.
            worker2.execute {
                @Suppress("DEPRECATION")
                found = runCatching { coder.getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull() }.getOrNull()
                latch.countDown()
            }
        }
        // An answer arriving after 4 seconds is ignored.
        if (!latch.await(4_000, TimeUnit.MILLISECONDS)) return null
        val address = found ?: return null
        return placeDescription(address.thoroughfare, address.subLocality, address.locality, address.adminArea, address.countryName)
    }

    private val prefs: SharedPreferences get() = context.getSharedPreferences("relay.location", Context.MODE_PRIVATE)

    /** Released when the grant screen is answered, while an ask is waiting on it. */
    @Volatile private var promptLatch: CountDownLatch? = null

    /** A prompt was needed but could not be shown yet; [askIfWanted] shows it later. */
    @Volatile private var promptWanted = false

    private companion object {
        const val TAG = "RelayLocation"
        const val ASKED = "asked"
    }
}
