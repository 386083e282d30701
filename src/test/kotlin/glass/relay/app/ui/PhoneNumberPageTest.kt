/*
 * Walks a signed-in app from the Relay tab's leading cards to the mobile number page, types a
 * number and saves it. The cards ahead of the number card are dismissed in order, and each one is
 * waited for before it is tapped. The test then checks that the account services hold the stored
 * number and that the page shows the saved outcome.
 */
package glass.relay.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.idleUntil
import glass.relay.app.showsText
import glass.relay.app.tapTag
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mobile number page, opened from the Relay tab's number card, saving through the account's services (the stand-in ledger). */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class PhoneNumberPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aSavedNumberReachesTheAccount() = PairedApp(signedIn = true).use { paired ->
        val app = paired.app
        // The cards ahead of it are put away first: the glasses for later, then the rest of setup.
        compose.showsText(app.getString(R.string.glasses_arrive_later))
        // This card is dismissed by its tag, and the next card is only waited for after the tap.
        compose.onNodeWithTag("glasses.arrive.later").performClick()
        compose.showsText(app.getString(R.string.meet_set_up_the_rest))
        compose.tapTag("meet.meet_invite_card.not_now")
        // The number card is waited for once the other two are put away, then opened by its label.
        compose.showsText(app.getString(R.string.setup_number_card))
        compose.onNodeWithText(app.getString(R.string.setup_number_card)).performClick()

        compose.showsText(app.getString(R.string.number_page_save))
        // Matching both the text action and the field's label picks the number field, even if
        // other editable nodes are on the page.
        compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.number_page_field))).performTextInput("+1 415 555 0123")
        compose.onNodeWithText(app.getString(R.string.number_page_save)).performClick()

        // Saving happens off the test thread, so ownerPhone is polled until it is set before its
        // value is asserted.
        idleUntil("the account holds the number") { paired.services.ownerPhone != null }
        // The typed spaces are expected to be gone in the stored number, leaving only the plus
        // sign and digits.
        assertEquals("+14155550123", paired.services.ownerPhone)
        compose.showsText(app.getString(R.string.number_outcome_saved))
    }
}
