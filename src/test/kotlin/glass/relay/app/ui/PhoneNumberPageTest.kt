package glass.relay.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.waitFor
import glass.relay.bridge.account.AccountSession
import glass.relay.bridge.link.ServiceHosts
import glass.relay.standin.StandInData
import glass.relay.standin.StandInServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mobile number page, saving through the account's services (the stand-in ledger). */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class PhoneNumberPageTest {
    @get:Rule
    val compose = createComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<RelayApplication>()
    private var services: StandInServices? = null

    @After
    fun stop() {
        services?.stop()
        System.clearProperty(ServiceHosts.PROPERTY)
    }

    @Test
    fun aSavedNumberReachesTheAccount() {
        val data = StandInData(JsonObject())
        val services = StandInServices(0, data).begin().also { services = it }
        System.setProperty(ServiceHosts.PROPERTY, "*.example=http://127.0.0.1:${services.listeningPort}")
        app.account.adopt(AccountSession(data.accessToken, data.refreshToken, Long.MAX_VALUE, data.userId, data.email))
        compose.setContent { PhoneNumberPage() }

        compose.onNode(hasSetTextAction()).performTextInput("+1 415 555 0123")
        compose.onNodeWithText(app.getString(R.string.number_page_save)).performClick()

        waitFor("the account holds the number") { services.ownerPhone != null }
        assertEquals("+14155550123", services.ownerPhone)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(app.getString(R.string.number_outcome_saved))).fetchSemanticsNodes().isNotEmpty() }
    }
}
