package glass.relay.app.voice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.calls.CallPause
import glass.relay.bridge.calls.PhoneCallWatch
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.live.LiveOpen
import glass.relay.bridge.live.PhoneNotification
import glass.relay.bridge.meet.CallReturn
import glass.relay.bridge.meet.MeetEvent
import glass.relay.bridge.voice.VoiceDoor
import glass.relay.bridge.wake.AgentName

/**
 * The phone side of the pause-on-call rule.
 *
 * Watches the system call signal, the recording clients, and the app coming to
 * the front, and hands what it hears to [CallPause], which decides whether the
 * conversation goes quiet or opens again. A Meet conversation is told when a
 * call starts and ends.
 */
class PhoneCallPause(private val app: RelayApplication) {
    /** The slice of a Meet conversation this needs. */
    interface Meeting {
        val open: Boolean
        val onCalls: Boolean
        fun tell(event: MeetEvent)
    }

    @Volatile
    var meeting: Meeting? = null

    private val main = Handler(Looper.getMainLooper())
    private val pause = CallPause()
    /** Turns audio modes into call transitions. */
    private val watch = PhoneCallWatch()
    /** The rules for the way back off a finished call. */
    private val back = CallReturn()
    private var running = false
    private var silenced = false
    private var started = 0

    /** Whether the meeting was told that a call started. */
    private var meetCallTold = false

    val paused: Boolean get() = pause.paused

    /** The meeting is on the calls chapter: the call is one it makes, not one it hears. */
    private val callExpected: Boolean
        get() {
            // Read once, so the null check and onCalls see the same meeting.
            val m = meeting
            return m != null && m.onCalls
        }

    /** Sets the watchers up once. */
    fun start() {
        // A second registration would count every activity start twice and break the front check.
        if (running) return
        running = true

        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                started += 1
                // Only the first started activity counts as coming to the front. Moving between
                // two activities starts the new one before the old one stops, so the count never
                // passes through zero.
                if (started == 1) cameToFront()
            }

            override fun onActivityStopped(activity: Activity) {
                // Kept at zero or above, so a stop with no matching start (an activity already
                // started before registration) cannot push later counts off by one.
                started = (started - 1).coerceAtLeast(0)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // Posted so the initial mode read and the callbacks all run on the main thread.
        main.post { listen() }
    }

    private fun listen() {
        val audio = app.getSystemService(AudioManager::class.java) ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching {
                audio.addOnModeChangedListener(app.mainExecutor) { modeIs(it) }
            }
        } else {
            // No mode listener before API 31, so the mode is polled.
            pollMode(audio)
        }
        // Read once now, so a call already under way when the watchers start is seen without
        // waiting for a change.
        modeIs(audio.mode)

        // A silenced recording client means something else, such as a call, has the microphone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audio.registerAudioRecordingCallback(object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
                    sessionTaken((configs ?: emptyList()).any { it.isClientSilenced })
                }
            }, main)
        }
    }

    /** Reads the audio mode again and again, where no listener can be registered. */
    private fun pollMode(audio: AudioManager) {
        modeIs(audio.mode)
        // Reschedules itself every MODE_POLL_MS (1 s) on the main thread, and nothing here ever
        // removes it.
        main.postDelayed({ pollMode(audio) }, MODE_POLL_MS)
    }

    /** Feeds an audio mode to the watch and reports a call starting or ending. */
    private fun modeIs(mode: Int) {
        watch.note(mode)?.let { changed(CallPause.Reporter.CALL, it) }
    }

    private fun sessionTaken(now: Boolean) {
        // Only a change is reported; recording callbacks repeat the same state often.
        if (now == silenced) return
        silenced = now
        changed(CallPause.Reporter.AUDIO_SESSION, now)
    }

    private fun cameToFront() {
        // Coming back clears whatever we thought we saw.
        silenced = false
        changed(CallPause.Reporter.AUDIO_SESSION, false)
        cameBackFromCall()
    }

    private fun changed(reporter: CallPause.Reporter, began: Boolean) {
        // The call as Meet hears it, and the way back posted once the call is over.
        if (reporter == CallPause.Reporter.CALL) {
            val m = meeting
            // meetCallTold pairs each CallStarted with exactly one CallEnded. A call that starts
            // while no meeting is open is never announced, so its end is not announced either.
            if (began && m != null && m.open && !meetCallTold) {
                meetCallTold = true
                m.tell(MeetEvent.CallStarted)
            } else if (!began && meetCallTold) {
                meetCallTold = false
                // The meeting may have changed or gone since the start, so the current one, if
                // any, is told.
                m?.tell(MeetEvent.CallEnded)
                // The first argument is whether the meeting is on the calls chapter, the second
                // whether an activity of the app is started.
                if (back.callEnded(m?.onCalls == true, started > 0) == CallReturn.Act.NOTIFY) {
                    postCallReturn()
                }
            }
        }
        if (began) {
            val c = app.conversation.voice.value
            val spoken = c.session.active || c.open
            if (pause.began(reporter, spoken, callExpected) != CallPause.Act.PAUSE) return
            quiet(reporter, spoken)
        } else {
            // "Given back" names a pause that has just ended, not the first
            // time this device happens to hear the audio go idle.
            val wasShielded = pause.paused
            if (pause.ended(reporter) == CallPause.Act.RESUME) resumeAfterCall()
            if (wasShielded && !pause.paused) givenBack()
        }
    }

    /** Quiets the conversation while the call has the audio. */
    private fun quiet(reporter: CallPause.Reporter, spoken: Boolean) {
        Diag.state(TAG, "${reporter.name.lowercase()} has the audio, the conversation is quiet" +
            if (spoken) " (it opens again after)" else "")
        app.conversation.cutForMovingOn()
        // Tells the conversation whether the call is the one the meeting expected.
        app.conversation.audioTaken(callExpected)
    }

    /** Tells the conversation the audio is back, unless it was taken again meanwhile. */
    private fun givenBack() {
        main.postDelayed({
            // Checked again after the 1.5 s wait, so a call that took the audio back in the
            // meantime keeps the conversation quiet.
            if (pause.paused) return@postDelayed
            app.conversation.audioGivenBack()
        }, 1_500)
    }

    /** Opens the conversation again after the call, if it is not already open. */
    private fun resumeAfterCall() {
        // A beat for the telephony path to settle before taking the microphone.
        main.postDelayed({
            val c = app.conversation.voice.value
            // Skipped if a new pause began during the 2 s wait, or if the conversation was opened
            // some other way.
            if (pause.paused || c.session.active || c.open) return@postDelayed
            Diag.state(TAG, "the call is over, the conversation opens again")
            AppJournal.shared.record(CallReturn.resumed(System.currentTimeMillis()))
            talk()
        }, 2_000)
    }

    /** Posts a notification leading back to the app; coming to the front takes it down. */
    private fun postCallReturn() {
        val name = CallReturn.titleName(AgentName.display(RelayPrefs(app).agentName))
        val live = app.live
        // The id must match the one cameBackFromCall takes down.
        val posted = live.local(PhoneNotification(
            "meet.calls.back",
            app.getString(R.string.meet_call_return_title, name),
            app.getString(R.string.meet_call_return_body),
            true,
            null,
            LiveOpen.App,
        ))
        Diag.state(TAG, if (posted) "the way back was posted" else "the way back could not be posted: notifications are off")
        AppJournal.shared.record(CallReturn.notified(System.currentTimeMillis()))
    }

    private fun cameBackFromCall() {
        // Does nothing unless CallReturn holds a pending way back from a call.
        if (!back.cameBack()) return
        app.live.takeDown("meet.calls.back")
        Diag.state(TAG, "back from the calls chapter's call")
        AppJournal.shared.record(CallReturn.back(System.currentTimeMillis()))
        // A beat for the telephony path to settle before taking the microphone.
        main.postDelayed({
            val c = app.conversation.voice.value
            if (pause.paused || c.session.active || c.open) return@postDelayed
            // Only if the meet is still open.
            val m = meeting ?: return@postDelayed
            if (!m.open) return@postDelayed
            talk()
        }, 2_000)
    }

    /** Opens the voice again, if the door allows it. */
    private fun talk() {
        val prefs = RelayPrefs(app)
        val hasMic = ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val door = VoiceDoor.of(
            false, // This is the phone's decision by definition.
            prefs.consentGiven,
            if (hasMic) VoiceDoor.Microphone.Granted else VoiceDoor.Microphone.Undetermined,
        )
        if (door == VoiceDoor.Open) app.conversation.openVoice() else Diag.state(TAG, "not opened again: $door")
    }

    companion object {
        const val MODE_POLL_MS = 1_000L
        private const val TAG = "RelayCall"
    }
}
