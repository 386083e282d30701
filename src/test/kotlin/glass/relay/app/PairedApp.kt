package glass.relay.app

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import glass.relay.bridge.account.AccountSession
import glass.relay.bridge.box.BoxRecord
import glass.relay.bridge.link.ServiceHosts
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import glass.relay.standin.StandInServices
import glass.relay.standin.StandIns
import org.robolectric.Shadows.shadowOf

/**
 * The app as a user who finished setup has it: paired to the stand-in relay (which plays the box) and
 * pointed at the stand-in services by `relay.hosts`, started from [MainActivity], with its own link open.
 * [json] is the run's data; [signedIn] adopts the data's account; [before] runs just before the start.
 */
class PairedApp(
    json: String = "{}",
    signedIn: Boolean = false,
    before: (RelayApplication) -> Unit = {},
) : AutoCloseable {
    val app: RelayApplication = ApplicationProvider.getApplicationContext()
    val data = StandInData(JsonParser.parseString(json).asJsonObject)
    val relay: StandInRelay = StandInRelay(0, data).begin()
    val services: StandInServices = StandInServices(0, data).begin()
    val prefs = RelayPrefs(app)
    val activity: ActivityScenario<MainActivity>

    init {
        System.setProperty(ServiceHosts.PROPERTY, StandIns.setting(data, relay.listeningPort, services.listeningPort))
        app.boxes.apply(BoxRecord(data.boxId, data.relayHost), data.boxToken)
        prefs.apply { welcomed = true; hasMetAgent = true; phoneOnly = true }
        if (signedIn) app.account.adopt(AccountSession(data.accessToken, data.refreshToken, Long.MAX_VALUE, data.userId, data.email))
        before(app)
        activity = ActivityScenario.launch(MainActivity::class.java)
        idleUntil("the app's link opens") { app.conversation.state.value.linkOpen }
    }

    override fun close() {
        activity.close()
        relay.stop()
        services.stop()
        System.clearProperty(ServiceHosts.PROPERTY)
    }
}

/** The payload of the last [type] frame the phone sent the box, once one has gone. */
fun PairedApp.heard(type: String): JsonObject {
    idleUntil("the box hears $type") { relay.heard.any { it.get("type")?.asString == type } }
    return relay.heard.last { it.get("type")?.asString == type }.getAsJsonObject("payload")
}

/** Runs the main looper's tasks until [done] holds, failing after ten seconds. */
fun idleUntil(what: String, done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > until) throw AssertionError("never: $what")
        Thread.sleep(20)
    }
}

/** Waits, running the main looper, until [text] is on screen. */
fun ComposeTestRule.showsText(text: String, substring: Boolean = false) =
    idleUntil("\"$text\" shows") { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Taps the control tagged [tag] once it shows. */
fun ComposeTestRule.tapTag(tag: String) {
    idleUntil("$tag shows") { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag(tag).performClick()
}

/** Opens the settings sheet as a user does: the header's ⋯, then Settings. */
fun ComposeTestRule.openSettings() {
    tapTag("home.menu")
    tapTag("home.menu.settings")
    idleUntil("the settings root shows") { onAllNodesWithTag("settings.sound").fetchSemanticsNodes().isNotEmpty() }
}
