/*
 * Robolectric tests for the ways into the settings sheet and what its root rows do, found by test
 * tag. The sheet counts as open while the `settings.sound` tag shows, which is how a closed sheet
 * or one stepped aside is detected. Record my day is checked against `CaptureBus.capturing` and
 * the services the shadow application saw start, Quiet against the frame the relay heard and the
 * prefs, and the glasses row against `GlassesPairing.open`.
 */
package glass.relay.app

import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso.pressBack
import glass.relay.app.meet.GlassesPairing
import glass.relay.bridge.CaptureBus
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.shell.ShellTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings sheet from each tab's ⋯, and the root's rows: Record my day, Quiet, billing, glasses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class SettingsWayInTest {
    /**
     * An empty rule launches no activity; each test works on the activity its PairedApp starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * True when at least one node carries the tag; used both to wait for a tag and to check that
     * it has gone.
     */
    private fun shows(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun tap(tag: String) = compose.tapTag(tag)

    /** A row of the settings sheet, scrolled into view first. */
    private fun tapRow(tag: String) {
        // `onNodeWithTag` fails at once if the row is absent, so the row is waited for first.
        idleUntil("$tag shows") { shows(tag) }
        compose.onNodeWithTag(tag).performScrollTo().performClick()
    }

    private fun openSettings() = compose.openSettings()

    @Test
    fun settingsOpenFromEveryTab() = PairedApp().use {
        // Each shown tab is tapped by a tag built from its name in lower case, then the sheet is
        // opened and closed over it.
        for (tab in ShellTab.shown) {
            tap("shell.tab.${tab.name.lowercase()}")
            openSettings()
            pressBack()
            // The sheet counts as closed once its sound row is gone.
            idleUntil("the sheet closes over $tab") { !shows("settings.sound") }
        }
    }

    @Test
    fun recordMyDayStartsTheCaptureServiceAndStopsIt() = PairedApp(before = { app ->
        RelayPrefs(app).consentGiven = true
        shadowOf(app).grantPermissions(*RelayCaptureService.blockingPermissions(app).toTypedArray())
    }).use { paired ->
        val shadow = shadowOf(paired.app)
        // Drains the services started so far, so the later list only holds those started by the
        // switch.
        while (shadow.nextStartedService != null) Unit
        openSettings()

        tapRow("settings.record_day")
        idleUntil("the switch is on") { CaptureBus.capturing.value }
        // Collects every service started since the drain, ending when the shadow returns null.
        val started = generateSequence { shadow.nextStartedService }.toList()
        assertTrue(started.any { it.component?.className == RelayCaptureService::class.java.name })
        compose.onNodeWithTag("settings.record_day").assertIsOn()

        tapRow("settings.record_day")
        idleUntil("the switch is off") { !CaptureBus.capturing.value }
        compose.onNodeWithTag("settings.record_day").assertIsOff()
        // Makes the `use` block yield Unit, so the expression-bodied test returns void as JUnit
        // requires.
        Unit
    }

    /**
     * With no consent stored, the row first asks for consent, then asks for the blocking
     * permissions.
     */
    @Test
    fun consentFromRecordMyDayAsksForWhatBlocksAndRecords() = PairedApp().use { paired ->
        openSettings()
        tapRow("settings.record_day")
        compose.showsText(paired.app.getString(R.string.consent_record_day_title))
        compose.onNodeWithText(paired.app.getString(R.string.consent_start_recording)).performClick()

        // Consent given, the sheet carries on as the switch does: it asks for what blocks recording, then records.
        lateinit var activity: MainActivity
        paired.activity.onActivity { activity = it }
        val blocking = RelayCaptureService.blockingPermissions(paired.app)
        idleUntil("the phone asks for what blocks recording") {
            // Waits until the activity's last request names exactly the blocking permissions, in
            // the same order.
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList() == blocking
        }
        val ask = shadowOf(activity).lastRequestedPermission
        shadowOf(paired.app).grantPermissions(*ask.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(blocking.size) { PackageManager.PERMISSION_GRANTED })
        idleUntil("the switch is on") { CaptureBus.capturing.value }
        compose.onNodeWithTag("settings.record_day").performScrollTo().assertIsOn()
        // Makes the `use` block yield Unit, so the test returns void as JUnit requires.
        Unit
    }

    @Test
    fun quietIsSetFromTheMenu() = PairedApp().use { paired ->
        tap("home.menu")
        tap("home.menu.quiet")
        idleUntil("the box hears quiet") {
            // Only a `silent.set` frame whose payload has `on` true counts.
            paired.relay.heard.any { it.get("type")?.asString == "silent.set" && it.getAsJsonObject("payload").get("on").asBoolean }
        }
        assertTrue(paired.prefs.quiet)
        openSettings()
        // The sheet's Quiet switch reflects the menu's choice.
        compose.onNodeWithTag("settings.quiet").performScrollTo().assertIsOn()
        Unit
    }

    @Test
    fun subscriptionAndCreditsOpenFromTheirRows() = PairedApp(signedIn = true).use { paired ->
        openSettings()
        tapRow("settings.subscription")
        compose.showsText(paired.app.getString(R.string.billing_none))
        // The row's tag being gone shows the billing page replaced the sheet.
        assertTrue(!shows("settings.subscription"))
        pressBack()
        tapRow("settings.credits")
        compose.showsText(paired.app.getString(R.string.empty_nothing_yet))
        assertTrue(!shows("settings.credits"))
    }

    @Test
    fun glassesAreAddedFromTheGlassesRowOverTheSheet() = PairedApp().use { paired ->
        openSettings()
        tapRow("settings.glasses")
        compose.showsText(paired.app.getString(R.string.onboarding_title_connect_glasses))
        // The pairing covers the sheet, which counts as stepped aside once its sound row no longer
        // shows.
        idleUntil("the sheet steps aside") { !shows("settings.sound") }
        assertEquals(true, GlassesPairing.open.value)
        pressBack()
        idleUntil("the sheet comes back") { shows("settings.sound") }
        // Back closes the pairing, which clears `GlassesPairing.open`, and the sheet shows again.
        assertEquals(false, GlassesPairing.open.value)
    }
}
