package glass.relay.app.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import glass.relay.app.RelayApplication
import glass.relay.app.StandInHub
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.waitFor
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The People app against the box's book, through the hub and the stand-in relay. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class PeopleScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val data = StandInData(JsonParser.parseString(
        """{"box": {"id": "box-1", "token": "box-token"},
            "people": {"people": [{"id": "p1", "name": "Ann Lee", "org": "Acme", "title": "Buyer"}], "total": 1},
            "persons": {"p1": {"person": {"id": "p1", "name": "Ann Lee", "org": "Acme",
                                          "handles": [{"kind": "phone", "value": "+15145550100", "label": "mobile"}]},
                               "timeline": []}}}"""
    ).asJsonObject)
    private var stand: StandInHub? = null

    @After
    fun stop() {
        stand?.close()
    }

    private fun connected(): Pair<ConversationHub, StandInRelay> {
        val stand = StandInHub(data).also { stand = it }
        return stand.hub to stand.relay
    }

    @Test
    fun theBookFromTheBoxShowsAndATappedPersonIsOpened() {
        val (hub, relay) = connected()
        var opened: String? = null
        compose.setContent {
            val people by hub.people.collectAsState()
            PeopleScreen(
                people, hub::refreshPeople, hub::morePeople, hub::searchPeople, hub::clearPeopleSearch,
                { opened = it }, {}, {}, hub::sendContacts, hub::uploadCsvList, hub::crm, {}, {},
            )
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Ann Lee")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(true, relay.heard.any { it.get("type")?.asString == "people.request" })

        compose.onNodeWithText("Ann Lee").performClick()

        assertEquals("p1", opened)
    }

    @Test
    fun callForMeAsksTheBoxToPlaceTheCallWithItsPurpose() {
        val (hub, relay) = connected()
        compose.setContent {
            val people by hub.people.collectAsState()
            PersonScreen(
                "p1", people, false, hub::openPerson, hub::placeCall, hub::putPerson, hub::mergePeople,
                hub::confirmPerson, { false }, {}, hub::crm, {}, {},
            )
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Call for me")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Call for me").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Book a table for two")
        compose.onNode(hasText("Call for me") and hasAnyAncestor(isDialog())).performClick()

        waitFor("the box hears the call") { relay.heard.any { it.get("type")?.asString == "call.place" } }
        val place = relay.heard.last { it.get("type")?.asString == "call.place" }.getAsJsonObject("payload")
        assertEquals("hold", place.get("kind").asString)
        assertEquals("+15145550100", place.get("to").asString)
        assertEquals("Book a table for two", place.get("purpose").asString)
        assertEquals("p1", place.get("person_id").asString)
    }
}
