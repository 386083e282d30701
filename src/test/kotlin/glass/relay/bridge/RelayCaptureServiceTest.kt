/*
 * Tests that capture depends on the wearer's consent held in CapturePreferences, and that
 * CaptureWatchdog turns a record of start, beat and stop marks into gaps. start() is checked with
 * consent withheld and then granted. The service itself is driven through Robolectric's create and
 * startCommand, with preferences set beforehand, so the case of a service restarted with the
 * switch on is covered. CaptureBus.live is the shared flag the tests read to see whether recording
 * is on.
 */
package glass.relay.bridge

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import glass.relay.bridge.oem.CaptureWatchdog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Record my day: nothing records without the wearer's consent. */
@RunWith(RobolectricTestRunner::class)
class RelayCaptureServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun withoutConsentTheSwitchStartsNothing() {
        val prefs = CapturePreferences(app)
        prefs.consentGranted = false

        RelayCaptureService.start(app, true)

        // With consent withheld, start() must neither start a service, nor turn the capture switch
        // on, nor mark the bus live.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(prefs.captureEnabled)
        assertFalse(CaptureBus.live.value)

        prefs.consentGranted = true
        RelayCaptureService.start(app, true)

        assertEquals(RelayCaptureService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(prefs.captureEnabled)
    }

    @Test
    fun theServiceRecordsOnlyWhileConsentIsInForce() {
        // The permission is granted up front, so consent is the only thing that differs between
        // the refused run and the recording run.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val prefs = CapturePreferences(app)
        prefs.captureEnabled = true
        prefs.consentGranted = false

        // Brought back by the system with the switch on but no consent: it records nothing and goes.
        val refused = Robolectric.buildService(RelayCaptureService::class.java).create().startCommand(0, 1)
        assertFalse(CaptureBus.live.value)
        // isStoppedBySelf shows that the service stopped itself rather than being torn down by the
        // test.
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
        refused.destroy()

        prefs.consentGranted = true
        val service = Robolectric.buildService(RelayCaptureService::class.java, Intent(app, RelayCaptureService::class.java))
            .create().startCommand(0, 2)
        assertTrue(CaptureBus.live.value)
        assertTrue(RelayCaptureService.isRunning())

        // Switched off, it stops, and the stop is no gap.
        RelayCaptureService.stop(app)
        assertFalse(CaptureBus.live.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The report stays healthy after stop(), so a requested stop is not counted as a gap.
        assertTrue(CaptureDiagnostics(app).report().healthy)
        service.destroy()
    }

    @Test
    fun aCaptureThatFellSilentWithoutAStopIsAGap() {
        // Each mark holds its kind, a time in ms and the boot it was written under. The last two
        // marks carry a different boot, 900_000.
        val boot = 1_000L
        val marks = listOf(
            CaptureWatchdog.Mark(CaptureWatchdog.Kind.Start, 10_000, boot),
            CaptureWatchdog.Mark(CaptureWatchdog.Kind.Beat, 70_000, boot),
            // Killed here; the next start comes twenty minutes later, after a reboot.
            CaptureWatchdog.Mark(CaptureWatchdog.Kind.Start, 1_270_000, 900_000),
            CaptureWatchdog.Mark(CaptureWatchdog.Kind.Stop, 1_300_000, 900_000),
        )
        // With expected set to false and a final Stop mark, no gap is left ongoing.
        val report = CaptureWatchdog.report(marks, nowMs = 9_000_000, bootMs = 900_000, expected = false)

        // The gap runs from the last beat at 70,000 to the next start at 1,270,000, that is
        // 1,200,000 ms or twenty minutes. spannedReboot is true because the boot value changed
        // from 1,000 to 900,000 between those marks.
        assertEquals(listOf(CaptureWatchdog.Gap(70_000, 1_270_000, ongoing = false, spannedReboot = true)), report.gaps)
        assertFalse(report.healthy)
    }
}
