package glass.relay.app

import android.Manifest
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncherImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import glass.relay.app.goals.ScoresWidget
import glass.relay.app.goals.ScoresWidgetReceiver
import glass.relay.bridge.day.ArchiveRecord
import glass.relay.bridge.day.ArchiveRoute
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app's work off the screens: the nightly sync, the scores widget, the box's location ask and the self-update. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class BackgroundJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theNightlySyncIsArmedAtStartAndSendsTheRecordsLeftWaiting() = PairedApp().use { paired ->
        val work = WorkManagerImpl.getInstance(paired.app)
        val armed = work.getWorkInfosForUniqueWork("glass.relay.nightly-sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, armed.state)
        assertTrue(armed.constraints.requiresCharging())
        assertEquals(NetworkType.UNMETERED, armed.constraints.requiredNetworkType)

        // A record the day left in the queue, then the night: its window opens and the system starts the work.
        val record = File(paired.app.filesDir, "day/queue/" + ArchiveRecord.name(System.currentTimeMillis(), ArchiveRoute.Ble))
            .apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val kept = record.readBytes()
        thread { work.workDatabase.workSpecDao().setLastEnqueueTime(armed.id.toString(), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) }.join()
        WorkLauncherImpl(work.processor, work.workTaskExecutor).startWork(StartStopToken(WorkGenerationalId(armed.id.toString(), armed.generation)))

        idleUntil("the record reaches the box") { !record.exists() }
        val sent = paired.relay.heard.filter { it.get("type").asString == "capture.chunk" }
            .flatMap { Base64.getDecoder().decode(it.getAsJsonObject("payload").get("body").asString).toList() }
        assertArrayEquals(kept, sent.toByteArray())
        assertTrue(paired.relay.heard.any { it.get("type").asString == "capture.complete" })
    }

    @Test
    fun theScoresWidgetShowsTheBoxsScores() = PairedApp().use { paired ->
        // The user places the widget: the host binds it, as it knows it from the manifest, and asks it to draw.
        val widgets = AppWidgetManager.getInstance(paired.app)
        val provider = AppWidgetProviderInfo().apply {
            provider = ComponentName(paired.app, ScoresWidgetReceiver::class.java)
            initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout
        }
        val placed = 1
        shadowOf(widgets).addBoundWidget(placed, provider)
        paired.app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(placed)))
        // The widget's session composes on the main thread, paced by its frame clock: let the clock run.
        fun widgetShows(vararg text: String) = idleUntil("the widget shows ${text.toList()}") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            texts(shadowOf(widgets).getViewFor(placed)).containsAll(text.toList())
        }
        widgetShows(paired.app.getString(R.string.widget_scores_nothing_yet))

        // The box's scores then come, while the widget's session runs.
        paired.relay.tell("loop.state", JsonParser.parseString(
            """{"available": true, "enabled": true, "today": "2026-01-05", "day": {"date": "2026-01-05", "priority": "Ship the beta"},
                "scores": {"date": "2026-01-05", "bottleneck": {"title": "Launch note unwritten", "goal": "Ship the beta", "move": "Draft the note"},
                           "progress": {"value": 62}, "energy": {"value": 70}}}"""
        ).asJsonObject)
        idleUntil("the app keeps the box's scores") { ScoresWidget.store(paired.app).read() != null }
        widgetShows("Launch note unwritten", "62", "70")
    }

    @Test
    fun theBoxHearsWhereThePhoneIsOnceTheUserAllowsIt() = PairedApp().use { paired ->
        val locations = paired.app.getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            shadowOf(locations).simulateLocation(Location(provider).apply {
                latitude = 51.5072; longitude = -0.1276; accuracy = 12f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        lateinit var activity: MainActivity
        paired.activity.onActivity { activity = it }

        paired.relay.tell("location.request", JsonObject().apply { addProperty("request_id", "where-1") })
        idleUntil("the phone asks for location") { compose.waitForIdle(); shadowOf(activity).lastRequestedPermission != null }
        val ask = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in ask.requestedPermissions)
        shadowOf(paired.app).grantPermissions(*ask.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        idleUntil("the box hears where the phone is") { compose.waitForIdle(); paired.relay.heard.any { it.get("type").asString == "location.result" } }
        val answer = paired.relay.heard.last { it.get("type").asString == "location.result" }.getAsJsonObject("payload")
        assertEquals("where-1", answer.get("request_id").asString)
        assertEquals(51.5072, answer.get("lat").asDouble, 1e-6)
        assertEquals(-0.1276, answer.get("lon").asDouble, 1e-6)
    }

    @Test
    fun anUpdateIsFoundDownloadedVerifiedAndHandedToTheInstaller() {
        val apk = File.createTempFile("relay-23", ".apk").apply { writeBytes(ByteArray(4096) { (it * 7).toByte() }); deleteOnExit() }
        val update = """{"update": {"version": "1.0.19", "versionCode": 23, "url": "https://downloads.example/relay-23.apk", "apk": "${apk.path}"}}"""
        PairedApp(update, before = { app ->
            // On Wi-Fi; and what Android reads: this install and the downloaded build, signed alike.
            val network = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            })
            val signer = Signature("30820122300d06092a864886f70d01010105000382010f00")
            val packages = shadowOf(app.packageManager)
            packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(signer)
            packages.setPackageArchiveInfo(File(app.cacheDir, "self-update/relay-23.apk").path, PackageInfo().apply {
                packageName = app.packageName
                longVersionCode = 23
                signingInfo = signedBy(signer)
                applicationInfo = ApplicationInfo().apply { targetSdkVersion = 35 }
            })
        }).use { paired ->
            val committed = mutableListOf<Int>()
            val installer = paired.app.packageManager.packageInstaller
            installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
                override fun onCreated(sessionId: Int) = Unit
                override fun onBadgingChanged(sessionId: Int) = Unit
                override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
                override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
                override fun onFinished(sessionId: Int, success: Boolean) { committed += sessionId }
            }, Handler(Looper.getMainLooper()))

            compose.showsText(paired.app.getString(R.string.self_update_ready))
            compose.onNodeWithText(paired.app.getString(R.string.self_update_action)).performClick()
            idleUntil("the installer takes the update") { committed.isNotEmpty() }
        }
    }

    private fun signedBy(signer: Signature): SigningInfo =
        Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(signer)) }

    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
