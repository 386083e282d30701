package glass.relay.app.steer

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
import glass.relay.bridge.steer.SteerRoute

/** The notification that carries a steering route, and reading that route back from the intent. */
object SteerNote {
    /**
     * Together with ID this names the one notification; posting and takeDown must use the same
     * pair.
     */
    private const val TAG = "relay.steer"

    /** One notification slot — a repost replaces the last. */
    private const val ID = 22_510

    /** Where the notification carries the route, and how the activity reads it back. */
    const val EXTRA_SCREEN = "relay.steer.screen"
    const val EXTRA_DATE = "relay.steer.date"
    const val EXTRA_OF = "relay.steer.of"
    const val EXTRA_VERSION = "relay.steer.version"

    /** Posts the notification. `false` when notifications or the channel are off, or posting throws. */
    fun post(app: RelayApplication, route: SteerRoute, title: String?): Boolean {
        val mark = NotificationManagerCompat.from(app)
        // Creating the channel again is harmless and makes sure it exists.
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("relay.notify", app.getString(R.string.live_notify_channel), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = app.getString(R.string.live_notify_channel_about) },
        )
        // The app-wide switch, then the channel's own.
        if (!mark.areNotificationsEnabled()) return false
        // A channel that cannot be found does not stop the post; only IMPORTANCE_NONE does.
        val live = mark.getNotificationChannel("relay.notify")
        if (live != null && live.importance == NotificationManager.IMPORTANCE_NONE) return false

        // SINGLE_TOP brings the tap to a MainActivity already on top instead of a second one;
        // NEW_TASK allows starting it from the application context.
        val tap = Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_SCREEN, route.screen)
            .apply {
                // Extras are set only for values the route has, so an absent one reads back as
                // null in route.
                route.date?.let { putExtra(EXTRA_DATE, it) }
                route.of?.let { putExtra(EXTRA_OF, it) }
                route.version?.let { putExtra(EXTRA_VERSION, it) }
            }

        // The channel id must match the one created above. Because the pending intent always uses
        // request code ID with FLAG_UPDATE_CURRENT, a repost replaces the earlier extras and a tap
        // opens the newest route.
        val note = NotificationCompat.Builder(app, "relay.notify")
            .setSmallIcon(glass.relay.bridge.R.drawable.ic_relay_capture)
            .setContentTitle(if (title != null) app.getString(R.string.steer_note_title, title) else app.getString(R.string.steer_note_title_plain))
            .setContentText(app.getString(R.string.steer_note_body))
            .setAutoCancel(true)
            .setSilent(RelayPrefs(app).quiet)
            .setContentIntent(PendingIntent.getActivity(app, ID, tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()

        // A RuntimeException from notify counts as not posted instead of reaching the caller.
        return try {
            mark.notify(TAG, ID, note)
            true
        } catch (refused: RuntimeException) {
            false
        }
    }

    /** Reads the route back from an intent; `null` when it carries no screen. */
    fun route(intent: Intent?): SteerRoute? {
        // A null intent and an intent without a screen both give null.
        val screen = intent?.getStringExtra(EXTRA_SCREEN) ?: return null
        return SteerRoute(screen, intent.getStringExtra(EXTRA_DATE), intent.getStringExtra(EXTRA_OF), intent.getStringExtra(EXTRA_VERSION))
    }

    /** Removes the notification. */
    fun takeDown(app: RelayApplication) = NotificationManagerCompat.from(app).cancel(TAG, ID)
}
