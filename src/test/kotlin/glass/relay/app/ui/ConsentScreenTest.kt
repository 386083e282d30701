/*
 * Composes ConsentScreen for the RecordDay origin in the light theme, checks its text from
 * resources, and checks that Start recording reaches onAccept.
 */
package glass.relay.app.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import glass.relay.bridge.design.Appearance
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The consent screen draws its real words from res/ and answers its buttons. */
@RunWith(RobolectricTestRunner::class)
class ConsentScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun showsItsRealWordsAndTakesTheAnswer() {
        // The value stays empty unless a callback runs, so "yes" proves that onAccept fired and
        // onDecline did not.
        var answer = ""
        compose.setContent {
            RelayTheme(Appearance.LIGHT) {
                ConsentScreen(ConsentOrigin.RecordDay, onAccept = { answer = "yes" }, onDecline = { answer = "no" })
            }
        }
        compose.onNodeWithText("Record your day?").assertIsDisplayed()
        compose.onNodeWithText("Not now").assertIsDisplayed()
        compose.onNodeWithText("Start recording").performClick()
        assertEquals("yes", answer)
    }
}
