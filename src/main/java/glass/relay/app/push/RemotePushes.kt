package glass.relay.app.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.push.FcmPush
import glass.relay.bridge.push.RemotePush

/// The Firebase token, taken from Android and handed to the box over the relayd link,
/// and the Relay pushes that arrive through Firebase.
class RemotePushes(private val app: Context) : RelaydLink.Listener {

    private val courier = FcmPush.Courier()
    private val main = Handler(Looper.getMainLooper())
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /// The link to the box. `attached` sets it and `detached` clears it.
    @Volatile private var link: RelaydLink? = null

    init {
        /// The token stored by an earlier run is handed to the courier again.
        prefs.getString(KEY_TOKEN, null)?.let { courier.received(it, linkOpen = false) }
    }

    /// Posted to the main thread, so the courier and the stored token are only touched there.
    fun tokenArrived(token: String) = main.post {
        val before = courier.token
        val frames = courier.received(token, linkOpen = open())
        // Stored only on a change, so a repeated delivery of the same token writes nothing.
        if (courier.token != before) {
            prefs.edit().putString(KEY_TOKEN, courier.token).apply()
            Diag.i(TAG, "Firebase token from Android (${courier.token?.take(8)}…)")
        }
        send(frames)
    }

    fun workShowing(on: Boolean) = main.post { send(courier.showing(on, linkOpen = open())) }

    fun attached(link: RelaydLink) {
        this.link = link
        // A link attached while already open gets the same handling as one that opens later.
        if (link.currentState == RelaydLink.State.Open) onState(RelaydLink.State.Open)
    }

    /**
     * Identity check, so detaching an older link after a newer attach leaves the newer one.
     */
    fun detached(link: RelaydLink) { if (this.link === link) this.link = null }

    override fun onState(state: RelaydLink.State) {
        /// There is a connection now, so whatever was held back can go.
        if (state == RelaydLink.State.Open) main.post { send(courier.linkOpened()) }
    }

    /// Every Relay message that arrives through Firebase. Anything that does not decode as
    /// one is ignored.
    fun received(data: Map<String, String>, messageId: String?) {
        val push = RemotePush.decode(data) ?: run {
            Diag.i(TAG, "a push that is not Relay's was ignored")
            return
        }
        // This local shadows the constructor's Context, and the cast throws unless the application
        // is RelayApplication.
        val app = app.applicationContext as RelayApplication
        when (push) {
            is RemotePush.Card -> app.live.applyRemote(push.payload)
            is RemotePush.Alert ->
                app.live.pushed(push, messageId ?: System.currentTimeMillis().toString())
            is RemotePush.Work -> app.liveWork.applyRemote(push)
        }
    }

    private fun open() = link?.currentState == RelaydLink.State.Open

    private fun send(frames: List<FcmPush.Frame>) {
        // With no link attached, these frames are discarded here.
        val link = link ?: return
        for (frame in frames) {
            link.send(ACTIVITY_TOKEN, frame.payload)
            // Only the first 8 characters of the token reach the log.
            Diag.i(TAG, "${frame.kind} token sent to the box (${frame.token.take(8)}…)")
        }
    }

    companion object {
        private const val TAG = "RelayPush"
        private const val PREFS = "relay.push"
        private const val KEY_TOKEN = "fcm.token"

        /// The message name under which token frames are sent to the box.
        const val ACTIVITY_TOKEN = "activity.token"
    }
}
