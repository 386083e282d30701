package glass.relay.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import glass.relay.app.RelayApplication

/** Receives the PackageInstaller's status and hands it to the current APK channel. */
class ApkInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the status is missing, it is treated as a failure.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        // EXTRA_INTENT holds the confirmation the installer wants shown; the typed getter exists
        // only from API 33.
        val confirm: Intent? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // Touched for its side effect: it makes sure self-updates are set up.
        RelayApplication.from(context).selfUpdates
        val channel = ApkChannel.current ?: return
        // The status is dropped when no channel is current; NEW_TASK lets the confirmation start
        // from a receiver's context.
        channel.installed(status, confirm?.also { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }, message)
    }
}
