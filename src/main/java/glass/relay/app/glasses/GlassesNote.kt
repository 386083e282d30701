package glass.relay.app.glasses

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import glass.relay.app.MainActivity
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.bridge.glasses.GlassesReconnect

/** The one notification that says reaching the glasses in the background gave up, and why. */
object GlassesNote {
    /** Posting and takeDown use the same tag and id, so a repost replaces the last. */
    private const val TAG = "relay.glasses"
    private const val ID = 22_511
    private const val CHANNEL = "relay.notify"

    /** Posts the note; false when notifications are off or posting is refused. */
    fun post(app: RelayApplication, notice: GlassesReconnect.GiveUpNotice): Boolean {
        val mark = NotificationManagerCompat.from(app)
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, app.getString(R.string.live_notify_channel), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = app.getString(R.string.live_notify_channel_about) },
        )
        if (!mark.areNotificationsEnabled()) return false
        if (mark.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return false

        val tap = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val text = when (notice) {
            GlassesReconnect.GiveUpNotice.BluetoothOff -> R.string.glasses_note_bluetooth_off
            GlassesReconnect.GiveUpNotice.NotFound -> R.string.glasses_note_not_found
        }
        val note = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(glass.relay.bridge.R.drawable.ic_relay_capture)
            .setContentTitle(app.getString(R.string.glasses_note_title))
            .setContentText(app.getString(text))
            .setAutoCancel(true)
            .setSilent(RelayPrefs(app).quiet)
            .setContentIntent(PendingIntent.getActivity(app, ID, tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        return try {
            mark.notify(TAG, ID, note)
            true
        } catch (refused: RuntimeException) {
            false
        }
    }

    /** Removes the note, once the glasses are back. */
    fun takeDown(app: RelayApplication) = NotificationManagerCompat.from(app).cancel(TAG, ID)
}
