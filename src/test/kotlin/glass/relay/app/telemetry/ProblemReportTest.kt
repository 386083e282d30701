/*
 * Drives Settings through the Compose test rule to file a problem report, then checks what the
 * paired app's services recorded. The first class taps the report entry and the send-with-picture
 * choice, waits for a picture to arrive, and ties that picture to the single bug.report event by
 * its eid. The second class ticks the log toggle, sends without a picture, and checks that the
 * report's f object carries diag set to true. Each test wraps its PairedApp in use, so the app is
 * closed when the body ends.
 */
package glass.relay.app.telemetry

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.idleUntil
import glass.relay.app.openSettings
import glass.relay.app.showsText
import glass.relay.app.tapTag
import glass.relay.bridge.diagnostics.BugShot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A problem report from Settings, with its picture of the screen, delivered to the app-events service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
// Real graphics, so the picture is a real PNG.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProblemReportTest {
    /**
     * An empty rule launches no activity of its own; it only finds and taps nodes on whatever
     * screen PairedApp has opened.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aProblemReportReachesTheServiceWithItsPicture() = PairedApp().use { paired ->
        val app = paired.app
        compose.openSettings()
        compose.showsText(app.getString(R.string.telemetry_something_wrong))
        compose.onNodeWithText(app.getString(R.string.telemetry_something_wrong)).performScrollTo().performClick()
        compose.showsText(app.getString(R.string.telemetry_send_with_picture))
        compose.onNodeWithText(app.getString(R.string.telemetry_send_with_picture)).performScrollTo().performClick()

        // The wait is on the picture alone, so single below fails if no bug.report event has been
        // recorded by then, or if more than one has.
        idleUntil("the picture reaches the service") { paired.services.shots.isNotEmpty() }
        val report = paired.services.events.single { it.get("kind").asString == "bug.report" }
        val shot = paired.services.shots.single()
        // The picture names the event it belongs to, so a matching eid shows it was attached to
        // this report and not sent on its own.
        assertEquals(report.get("eid").asString, shot.event)
        // The bytes must pass BugShot.isPicture, not merely be present.
        assertTrue(BugShot.isPicture(shot.png))
    }
}

/** A problem report from Settings that takes the app log along; a class of its own, as telemetry is made once per process. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProblemReportLogTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theAppLogGoesWithAReportWhenAskedFor() = PairedApp().use { paired ->
        val app = paired.app
        compose.openSettings()
        compose.onNodeWithText(app.getString(R.string.telemetry_something_wrong)).performScrollTo().performClick()
        compose.showsText(app.getString(R.string.telemetry_also_log))
        // The toggle is found by its test tag rather than by its label.
        compose.tapTag("bug_report.also_log")
        // No picture is sent here, so the wait below is on events rather than on shots.
        compose.onNodeWithText(app.getString(R.string.telemetry_send_without)).performScrollTo().performClick()

        idleUntil("the report reaches the service") { paired.services.events.any { it.get("kind").asString == "bug.report" } }
        val report = paired.services.events.single { it.get("kind").asString == "bug.report" }
        // f holds the report's fields, and diag set to true records that the log was asked for.
        assertTrue(report.getAsJsonObject("f").get("diag").asBoolean)
    }
}
