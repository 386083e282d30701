package glass.relay.app.openlink

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.meet.FirstConversationLauncher
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.diagnostics.AppEvents
import glass.relay.bridge.meet.MeetLanguage
import glass.relay.bridge.openlink.OpenLinkAnswerer
import glass.relay.bridge.openlink.OpenLinkNote
import glass.relay.bridge.openlink.OpenLinkPosting
import glass.relay.bridge.openlink.OpenLinkRules

/**
 * The app-side hand for [OpenLinkAnswerer]: it reports what is true for this process
 * (whether the app is in front, whether setup is on screen, what is installed to open a
 * link) and opens links or posts a notification for them.
 */
class LinkOpener(private val app: RelayApplication) : OpenLinkAnswerer.Hand {

    /** Opening links and posting notifications run on the main thread. */
    private val main = Handler(Looper.getMainLooper())

    override val ownSchemes: Set<String> =
        OpenLinkRules.ownSchemes(OpenLinkRules.REGISTERED_SCHEMES, app.packageName)

    override val querySchemes: Set<String> =
        OpenLinkRules.querySchemes(OpenLinkRules.QUERY_SCHEMES)

    override fun inFront() = Telemetry.isForeground()

    override fun setupOnScreen() = OpenLinkRules.setupOnScreen(
        AppEvents.shared.screensInFront, FirstConversationLauncher.request.value != null
    )

    /** The language to label the link in, taken from the locales currently configured. */
    override fun language() = MeetLanguage.of(
        app.resources.configuration.locales.let { locales -> List(locales.size()) { locales[it] } }
    )

    /**
     * Read fresh on each call, so a change applies to the next note.
     */
    override fun quiet() = RelayPrefs(app).quiet

    override fun installed(link: String): Boolean {
        // Flags of 0 count any matching activity, a browser included.
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        return app.packageManager.queryIntentActivities(probe, 0).isNotEmpty()
    }

    /**
     * The result arrives later, on the main thread, not before this returns.
     */
    override fun open(link: String, reported: (ok: Boolean) -> Unit) {
        main.post { reported(LinkPlaces.openApp(app, link)) }
    }

    override fun post(note: OpenLinkNote, quiet: Boolean, posted: (OpenLinkPosting) -> Unit) {
        main.post { posted(postNow(note, quiet)) }
    }

    override fun takeDownNote() {
        // Same tag and id as postNow, so only the link note is removed.
        main.post { NotificationManagerCompat.from(app).cancel("relay.open.link", NOTE_ID) }
    }

    private fun postNow(note: OpenLinkNote, quiet: Boolean): OpenLinkPosting {
        val notifier = NotificationManagerCompat.from(app)
        // Re-creating the channel on each post is harmless: for an existing channel only its name
        // and description are updated, and the importance a user chose stays.
        app.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(
                NotificationChannel("relay.notify", app.getString(R.string.live_notify_channel), NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = app.getString(R.string.live_notify_channel_about) }
            )

        if (!notifier.areNotificationsEnabled()) return OpenLinkPosting.NotAllowed
        // A channel switched off counts as not allowed too.
        if (notifier.getNotificationChannel("relay.notify")?.importance == NotificationManager.IMPORTANCE_NONE)
            return OpenLinkPosting.NotAllowed

        // The request code comes from the fixed tag, so with FLAG_UPDATE_CURRENT the same
        // PendingIntent is reused and its link extra is replaced by the newest note's link.
        val content = PendingIntent.getActivity(
            app,
            "relay.open.link".hashCode(),
            Intent(app, OpenLinkActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(OpenLinkActivity.EXTRA_TAG, "relay.open.link")
                .putExtra("relay_open_link", note.link),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val voice = NotificationCompat.Builder(app, "relay.notify")
            .setSmallIcon(glass.relay.bridge.R.drawable.ic_relay_capture)
            .setContentTitle(note.title)
            .setContentText(note.body)
            .setAutoCancel(true)
            .setSilent(quiet)
            .setContentIntent(content)
            .build()

        // A failure to notify is reported as Failed instead of escaping the main-thread post.
        return try {
            notifier.notify("relay.open.link", NOTE_ID, voice)
            OpenLinkPosting.Posted
        } catch (e: SecurityException) {
            OpenLinkPosting.Failed
        } catch (e: RuntimeException) {
            OpenLinkPosting.Failed
        }
    }

    companion object {
        // One fixed tag and id, so each new link replaces the notification before it.
        const val NOTE_ID = 32305
    }
}
