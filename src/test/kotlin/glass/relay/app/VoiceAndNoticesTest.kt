package glass.relay.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso.pressBack
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.JsonParser
import glass.relay.bridge.CapturePreferences
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.voice.VoiceFault
import glass.relay.bridge.wake.WakeWordBlock
import glass.relay.bridge.wake.WakeWordDecision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** Talking by voice, listening for the wake word, and the box's notices, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class VoiceAndNoticesTest {
    /**
     * The empty rule launches no activity of its own; PairedApp supplies paired.activity, and the
     * rule finds whatever content that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Android's answer to the microphone ask the activity made last. */
    private fun answerMicrophone(paired: PairedApp, granted: Boolean) {
        // This reads the activity's last permission request, so it must run after the click that
        // made the request, and the request must include RECORD_AUDIO.
        paired.activity.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
            // The permission is granted on the shadow application before the callback runs, so any
            // check the activity makes inside the callback sees it; a refusal leaves it ungranted.
            if (granted) shadowOf(paired.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        }
    }

    /**
     * Without consent stored, talk shows the consent sheet first, and only after Allow does the
     * microphone request follow.
     */
    @Test
    fun aFirstTalkAsksConsentThenTheMicrophoneAndOpens() = PairedApp(BOX).use { paired ->
        val app = paired.app
        // The microphone gives silence at its own pace, as a real one does.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // This stands in for the platform microphone read, which every AudioRecord in the test
            // goes through.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Each read sleeps one millisecond per 32 bytes, so a 3200-byte read takes 100 ms,
                // and it reports the whole buffer as filled.
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
        // The try/finally clears the source so the slow microphone does not carry over into other
        // tests in the same process.
        try {
            compose.onNodeWithContentDescription(app.getString(R.string.voice_talk)).performClick()
            compose.showsText(app.getString(R.string.consent_hear_title))
            compose.onNodeWithText(app.getString(R.string.consent_allow)).performClick()

            // Consent given, the sheet goes and the talk carries on: the microphone is asked for.
            idleUntil("the sheet goes") { !app.conversation.shell.current.settingsShown }
            answerMicrophone(paired, granted = true)
            idleUntil("the talk opens") { app.conversation.voice.value.session.active }
            // The box marks the voice session live, and the test then expects the app to start
            // sending voice.audio messages.
            paired.relay.tell("voice.state", JsonParser.parseString("""{"live": true}""").asJsonObject)
            idleUntil("the box hears the wearer") { paired.relay.heard.any { it.get("type").asString == "voice.audio" } }

            // Talk again ends it.
            compose.onNodeWithContentDescription(app.getString(R.string.voice_talk)).performClick()
            // A second talk tap closes voice, and the session is checked inactive as well, not
            // just closed.
            idleUntil("the talk ends") { !app.conversation.voice.value.open }
            assertFalse(app.conversation.voice.value.session.active)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /**
     * Consent is stored before the app opens, so the talk tap goes straight to the microphone
     * request.
     */
    @Test
    fun aRefusedMicrophoneIsToldToTheTalk() = PairedApp(BOX, before = { RelayPrefs(it).consentGiven = true }).use { paired ->
        val app = paired.app
        compose.onNodeWithContentDescription(app.getString(R.string.voice_talk)).performClick()
        answerMicrophone(paired, granted = false)

        // The refusal reaches the voice session as the MicrophoneOff fault.
        idleUntil("the talk hears of the refusal") { app.conversation.voice.value.session.fault == VoiceFault.MicrophoneOff }
        assertFalse(app.conversation.voice.value.session.active)
        // No audio message reached the box.
        assertTrue(paired.relay.heard.none { it.get("type").asString == "voice.audio" })

        // Talk again opens the Permissions page, where the microphone can be allowed.
        compose.onNodeWithContentDescription(app.getString(R.string.voice_talk)).performClick()
        // The Permissions page is found by its tag because its text is not fixed here.
        idleUntil("the Permissions page shows") { compose.onAllNodesWithTag("settings.permissions.permission").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun notNowOnTheConsentTalkAskedClosesTheSheet() = PairedApp(BOX).use { paired ->
        val app = paired.app
        compose.onNodeWithContentDescription(app.getString(R.string.voice_talk)).performClick()
        compose.showsText(app.getString(R.string.consent_hear_title))
        compose.onNodeWithText(app.getString(R.string.consent_decline)).performClick()

        // Declining only closes the sheet; consent stays unset.
        idleUntil("the sheet goes, back to the chat") { !app.conversation.shell.current.settingsShown }
        assertFalse(paired.prefs.consentGiven)
    }

    /**
     * Both permissions are granted before the app opens, so the capture service can listen and
     * post its notice.
     */
    @Test
    fun listeningForTheWakeWordStopsFromItsNotice() = PairedApp(BOX, before = {
        shadowOf(it).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }).use { paired ->
        val app = paired.app
        compose.openSettings()
        compose.onNodeWithText(app.getString(R.string.settings_name)).performScrollTo().performClick()
        // onNode needs exactly one toggleable on the Name page, and that one is the wake-word
        // switch.
        compose.onNode(isToggleable()).performClick()

        // Android starts the service the switch asked for.
        val service = Robolectric.buildService(RelayCaptureService::class.java, captureStart(app)).create().startCommand(0, 1)
        try {
            // The loop waits until the decision is anything other than off-because-disabled.
            idleUntil("the wake word is on") { app.wakeStatus.value.decision != WakeWordDecision.Off(WakeWordBlock.Disabled) }
            // The stop action is picked by its visible title; single fails if no action matches or
            // if more than one does.
            val stop = captureNotice(app).actions.single {
                it.title == app.getString(glass.relay.bridge.R.string.relay_action_stop_listening)
            }

            // Sending the action's PendingIntent records another start of the service, which is
            // delivered here by hand as start id 2.
            stop.actionIntent.send()
            service.withIntent(captureStart(app)).startCommand(0, 2)

            assertFalse(CapturePreferences(app).wakeWanted)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            // The Name page, opened again, shows listening off.
            pressBack()
            compose.onNodeWithText(app.getString(R.string.settings_name)).performScrollTo().performClick()
            compose.onNode(isToggleable()).assertIsOff()
            // After the stop, the wake decision returns to off-because-disabled.
            idleUntil("the wake word is off") { app.wakeStatus.value.decision == WakeWordDecision.Off(WakeWordBlock.Disabled) }
        } finally {
            service.destroy()
        }
    }

    @Test
    fun aNoticeFromTheBoxOpensItsCard() = PairedApp(BOX, before = {
        shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }).use { paired ->
        val app = paired.app
        // A card with one choose block is shown in the chat first.
        paired.relay.tell("card", JsonParser.parseString(
            """{"id": "crd_lunch", "rev": 1, "title": "Lunch", "state": "open", "blocks": [
                 {"kind": "choose", "id": "day", "question": "Lunch with Dana which day?",
                  "options": [{"id": "thu", "label": "Thursday"}, {"id": "fri", "label": "Friday"}]}]}""",
        ).asJsonObject)
        compose.showsText("Lunch with Dana which day?")
        // Switching to the work tab hides the card, so seeing it again later shows that the notice
        // reopened it.
        compose.onNodeWithText(app.getString(R.string.tab_work)).performClick()
        idleUntil("the card is out of sight") { compose.onAllNodes(hasText("Lunch with Dana which day?")).fetchSemanticsNodes().isEmpty() }

        paired.relay.tell("notify", JsonParser.parseString(
            """{"title": "Dana answered", "body": "Pick a day for lunch", "card": "crd_lunch"}""",
        ).asJsonObject)
        // The poll keeps the matching notification, so the assertions below read that same object.
        lateinit var notice: Notification
        idleUntil("the notice is up") {
            notices(app).firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Dana answered" }?.also { notice = it } != null
        }
        assertEquals("Pick a day for lunch", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Tapped, Android hands the notice's intent to the activity on top.
        val tap: Intent = shadowOf(notice.contentIntent).savedIntent
        // Delivering it as a new intent to the running activity stands in for Android bringing
        // that activity forward.
        paired.activity.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
        compose.showsText("Lunch with Dana which day?")
    }

    /**
     * These are all notifications posted so far, from any channel.
     */
    private fun notices(app: RelayApplication): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The next start of the capture service that Android was asked for. */
    private fun captureStart(app: RelayApplication): Intent =
        generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == RelayCaptureService::class.java.name }

    /**
     * Exactly one notification on the capture channel must be posted; none or several fails.
     */
    private fun captureNotice(app: RelayApplication): Notification = notices(app).single { it.channelId == "relay.capture" }

    private companion object {
        /**
         * The box data holds only an id.
         */
        const val BOX = """{"box": {"id": "box-1"}}"""
    }
}
