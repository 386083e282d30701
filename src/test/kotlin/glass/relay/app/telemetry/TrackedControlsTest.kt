/*
 * Renders tracked controls in a bare Compose host and checks two things that follow from their
 * registration: telemetry records a tap under the control's id, and the steering decision reads
 * each control's kind from the registry. Both tests read SteerControls.snapshot, which is shared
 * state, and both need Telemetry started, which the @Before handles. The first test taps a PAY
 * button and waits for the event writer before reading recent lines. The second builds a listing
 * for screen "test" and asks SteerDecision about a pay, a delete and a go control.
 */
package glass.relay.app.telemetry

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import glass.relay.bridge.steer.ActDecision
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.steer.ScreenControls
import glass.relay.bridge.steer.SteerAsk
import glass.relay.bridge.steer.SteerControls
import glass.relay.bridge.steer.SteerDecision
import glass.relay.bridge.steer.SteerError
import glass.relay.bridge.steer.SteerFrame
import glass.relay.bridge.steer.SteerRate
import glass.relay.bridge.steer.SteerScene
import glass.relay.bridge.steer.SteerTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The kit's controls record their use under their id and hand their kind to the steering rule. */
@RunWith(RobolectricTestRunner::class)
class TrackedControlsTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun started() {
        // The app starts telemetry itself; a second start is a no-op.
        Telemetry.start(ApplicationProvider.getApplicationContext<Application>())
    }

    @Test
    fun aTrackedButtonTapReachesTelemetryWithItsIdAndKind() {
        // Counting calls shows that the tracked wrapper still runs the caller's onClick, and runs
        // it exactly once.
        var paid = 0
        compose.setContent {
            TrackedButton("test.tracked.pay", ControlKind.PAY, onClick = { paid += 1 }) { Text("Pay") }
        }
        compose.onNodeWithText("Pay").performClick()
        compose.waitForIdle()

        assertEquals(1, paid)
        // single fails if the id is registered twice or not at all.
        val control = SteerControls.snapshot().single { it.id == "test.tracked.pay" }
        assertEquals(ControlKind.PAY, control.kind)
        // Pending writes are awaited before the recent lines are read, so the tap's line is there
        // to find.
        Telemetry.events.waitForWrites()
        val lines = Telemetry.events.recentEventLines()
        // The lines themselves are the failure message, showing what was written when no line
        // matches both the kind and the name.
        assertTrue(lines.toString(), lines.any { "\"kind\":\"tap\"" in it && "\"name\":\"test.tracked.pay\"" in it })
    }

    @Test
    fun theAgentMayPressAGoControlButNotAPaidOrDeleteOne() {
        compose.setContent {
            Column {
                TrackedButton("test.steer.pay", ControlKind.PAY, onClick = {}) { Text("Pay") }
                // tapClickable registers a bare Box as a DELETE control, so the kind rule is
                // checked on a modifier as well as on the button wrappers.
                Box(Modifier.size(48.dp).tapClickable("test.steer.delete", ControlKind.DELETE) {})
                TrackedTextButton("test.steer.go", ControlKind.GO, onClick = {}) { Text("Open") }
            }
        }
        compose.waitForIdle()

        // The listing is read for screen "test", which is also the top of the scene below, so
        // every id is on the screen the decision sees.
        val listing = ScreenControls.read(SteerControls.snapshot(), "test")
        // Each ask uses a default rate, a scene in front with "test" on top, and the same listing;
        // only the target id and the time change.
        fun tap(id: String, nowMs: Long) = SteerDecision.tap(
            SteerAsk.Tap("r.$id", SteerFrame.VERSION, "test", SteerTarget.Id(id)),
            SteerScene(front = true, top = "test", nowMs = nowMs),
            SteerRate(),
            listing,
        )
        for (id in listOf("test.steer.pay", "test.steer.delete")) {
            val refused = tap(id, 10_000L)
            // A refusal comes back as a Point carrying SteerError.KIND, not as a Press.
            assertTrue("$id: $refused", refused is ActDecision.Point && refused.error == SteerError.KIND)
        }
        assertTrue(tap("test.steer.go", 10_000L) is ActDecision.Press)
    }
}
