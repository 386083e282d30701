package glass.relay.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import glass.relay.bridge.diagnostics.TracedHttp
import glass.relay.bridge.update.AppUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Checks for a newer app build when due and tracks which build's update card was put away. */
object AppUpdateWatch {
    private val _newer = MutableStateFlow<Int?>(null)
    val newer: StateFlow<Int?> = _newer

    private val _putAway = MutableStateFlow(0)
    val putAway: StateFlow<Int> = _putAway

    @Volatile private var lastReadMs: Long? = null
    @Volatile private var loaded = false
    @Volatile private var reading = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("relay", Context.MODE_PRIVATE)

    /** Reads the update manifest if due and surfaces a newer build; loads the put-away version once. */
    fun readIfDue(context: Context) {
        val appContext = context.applicationContext
        // The put-away version is read from prefs once per process; 0 means no card was put away.
        if (!loaded) { loaded = true; _putAway.value = prefs(appContext).getInt("appUpdate.putAwayVersionCode", 0) }
        val now = System.currentTimeMillis()
        // A running read blocks another launch. The due check uses the last start time, so a
        // failed read still waits its turn.
        if (reading || !AppUpdate.due(lastReadMs, now)) return
        reading = true
        lastReadMs = now
        scope.launch {
            try {
                val newest = AppUpdate.newestVersionCode(fetch())
                // 22 is this build's version code
                _newer.value = AppUpdate.newer(22L, newest, installer(appContext))
            } finally {
                // Cleared even when the fetch or comparison throws, or no later read could start.
                reading = false
            }
        }
    }

    /** One bounded GET of the update manifest; null on any failure. */
    private fun fetch(): String? = try {
        val traced = TracedHttp.open("https://updates.example/storage/v1/object/public/downloads/apps.json")
        traced.connection.apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
        }
        try {
            val code = traced.connection.responseCode
            traced.answered(code)
            if (code != 200) null
            else traced.connection.inputStream.bufferedReader().use { it.readText() }
        } catch (failure: Exception) {
            // The failure is recorded, then rethrown so the outer catch turns it into null.
            traced.failed(failure); throw failure
        } finally {
            // Disconnects on every path, including non-200 answers and read errors.
            traced.connection.disconnect()
        }
    } catch (e: Exception) { null }

    /**
     * Any lookup failure gives null instead of an exception.
     */
    private fun installer(context: Context): String? = runCatching {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
    }.getOrNull()

    /** Puts the shown build's update card away. */
    fun putAwayCard(context: Context) {
        // With no newer build shown, nothing is stored.
        val shown = _newer.value ?: return
        prefs(context).edit().putInt("appUpdate.putAwayVersionCode", shown).apply()
        _putAway.value = shown
    }

    /** Puts the card away, then opens the download page with an implicit VIEW. */
    fun download(context: Context) {
        putAwayCard(context)
        // With no app to handle the VIEW, the error is dropped and the card stays put away.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example/android")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
