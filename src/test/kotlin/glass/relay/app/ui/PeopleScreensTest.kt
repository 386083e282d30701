/*
 * Opens People through the Life tab on a relay serving a one-person book, plus that person's
 * record with a single phone handle. people() leaves every test on the People list. One test
 * checks that the book was requested and that tapping the person pushes their route. The other
 * types a purpose into Call for me and checks the call.place the relay hears.
 */
package glass.relay.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.heard
import glass.relay.app.idleUntil
import glass.relay.app.showsText
import glass.relay.bridge.shell.ShellRoute
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The People app against the box's book, from MainActivity through the Life tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class PeopleScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Waits for the text before clicking, since each step here follows a screen change.
     */
    private fun tap(text: String) {
        compose.showsText(text)
        compose.onNodeWithText(text).performClick()
    }

    /** The app on the box's book, opened on Life → People. */
    private fun people() = PairedApp(
        """{"people": {"people": [{"id": "p1", "name": "Ann Lee", "org": "Acme", "title": "Buyer"}], "total": 1},
            "persons": {"p1": {"person": {"id": "p1", "name": "Ann Lee", "org": "Acme",
                                          "handles": [{"kind": "phone", "value": "+15145550100", "label": "mobile"}]},
                               "timeline": []}}}""",
    ).also { paired ->
        tap(paired.app.getString(R.string.tab_life))
        // After this tap the People list is showing, which is the starting point both tests
        // assume.
        tap(paired.app.getString(R.string.life_tile_people))
    }

    @Test
    fun theBookFromTheBoxShowsAndATappedPersonIsOpened() = people().use { paired ->
        compose.showsText("Ann Lee")
        // The book is expected to have been asked for with a people.request frame, not only drawn
        // from the served payload.
        paired.heard("people.request")

        tap("Ann Lee")

        // Navigation is checked on the shell's route stack rather than on screen text: the top
        // route must be Person for id p1.
        idleUntil("Ann Lee's page opens") { paired.app.conversation.shell.current.top == ShellRoute.Person("p1") }
    }

    // A phone 320dp wide: past that, Robolectric lays out a Compose dialog holding a text field
    // without end (robolectric/robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun callForMeAsksTheBoxToPlaceTheCallWithItsPurpose() = people().use { paired ->
        tap("Ann Lee")
        // This tap opens the purpose dialog, whose confirm button carries the same label. That is
        // why the confirming click below is limited to a node inside the dialog.
        tap("Call for me")
        // hasSetTextAction picks the purpose field, the only editable node expected while the
        // dialog is open.
        compose.onNode(hasSetTextAction()).performTextInput("Book a table for two")
        compose.onNode(hasText("Call for me") and hasAnyAncestor(isDialog())).performClick()

        val place = paired.heard("call.place")
        // One call.place payload must carry kind hold, the handle's number as to, the typed
        // purpose and the person's id.
        assertEquals("hold", place.get("kind").asString)
        assertEquals("+15145550100", place.get("to").asString)
        assertEquals("Book a table for two", place.get("purpose").asString)
        assertEquals("p1", place.get("person_id").asString)
    }
}
