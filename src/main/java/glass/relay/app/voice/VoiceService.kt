package glass.relay.app.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder

import glass.relay.app.MainActivity
import glass.relay.app.R
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.live.VoiceCard

/**
 * The foreground service that holds the microphone during a conversation and shows the phone's notice that Relay is listening, with actions to mute and to end the call.
 */
class VoiceService : Service() {

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Built before going to the foreground, because startForeground needs it; it reads the card
    // that start() or muted() last set.
    val notification = build(this, card)
    // If the service can't go to the foreground, it stops.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
      } else {
        @Suppress("DEPRECATION")
        startForeground(ID, notification)
      }
      // Set only once the service is in the foreground; muted() posts updates only while this
      // holds.
      running = true
    } catch (e: Exception) {
      Diag.w("RelayVoice", "no microphone service: ${e.message}")
      stopSelf()
    }
    // Not sticky: a restart after being stopped has no call to show.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Cleared so muted() stops reposting the notice once the service is gone.
    running = false
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /**
     * The same ID is used for startForeground and notify, so a mute update replaces the foreground
     * notice rather than adding a second one.
     */
    private const val ID = 0x7E1A
    private const val CHANNEL_ID = "relay.voice"
    /**
     * Sets the alpha byte whatever the token holds there: 0x00336699 becomes 0xFF336699.
     */
    private const val OPAQUE = 0xFF000000.toInt()

    /** Running, as opposed to asked to: set once the service is in the foreground. */
    @Volatile private var running = false

    /** The card the notification shows; muting changes it. */
    @Volatile private var card = VoiceCard("", false)

    fun isRunning(): Boolean = running

    fun start(context: Context, name: String) {
      // Set before starting, so onStartCommand shows this name, unmuted; a mute set earlier is
      // overwritten here.
      card = VoiceCard(name, false)
      // Starting the service may be refused; that is logged, not thrown.
      try {
        context.startService(Intent(context, VoiceService::class.java))
      } catch (e: Exception) {
        Diag.w("RelayVoice", "the microphone service would not start: ${e.message}")
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, VoiceService::class.java))
    }

    /** Updates the card and, while the service runs, the notification showing it. */
    fun muted(context: Context, on: Boolean) {
      // No change means no repost.
      if (card.muted == on) return
      card = card.copy(muted = on)
      if (!running) return
      try {
        context.getSystemService(NotificationManager::class.java).notify(ID, build(context, card))
      } catch (e: Exception) {
        Diag.w("RelayVoice", "the microphone notification was not updated: ${e.message}")
      }
    }

    private fun build(context: Context, card: VoiceCard): Notification {
      // This runs on every build; creating a channel that already exists does not reset its
      // importance.
      context.getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, context.getString(R.string.voice_channel), NotificationManager.IMPORTANCE_LOW),
      )
      // Tapping the notice opens the app.
      val open =
        PendingIntent.getActivity(
          context,
          0,
          Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
      // In the live colour of the current theme.
      val accent = liveColour(context)
      return Notification.Builder(context, CHANNEL_ID)
        .setSmallIcon(glass.relay.bridge.R.drawable.ic_relay_capture)
        .setContentTitle(card.title)
        .setContentText(context.getString(if (card.muted) R.string.live_voice_muted else R.string.live_voice_listening))
        .setContentIntent(open)
        .setOngoing(true)
        // Updates to the notice don't alert again.
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_CALL)
        .setColor(accent)
        .addAction(
          Notification.Action.Builder(null, context.getString(if (card.muted) R.string.live_voice_unmute else R.string.live_voice_mute), VoiceActions.pending(context, "glass.relay.voice.MUTE", !card.muted)).build(),
        )
        .addAction(
          Notification.Action.Builder(null, context.getString(R.string.live_voice_end), VoiceActions.pending(context, "glass.relay.voice.END")).build(),
        )
        .build()
    }

    /** The live token for the current day or night mode, made opaque. */
    private fun liveColour(context: Context): Int {
      val dark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
      return OPAQUE or (if (dark) Appearance.DARK_TOKENS else Appearance.LIGHT_TOKENS).live
    }
  }
}
