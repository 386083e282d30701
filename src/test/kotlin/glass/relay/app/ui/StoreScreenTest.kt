package glass.relay.app.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.JsonParser
import glass.relay.app.RelayApplication
import glass.relay.app.StandInHub
import glass.relay.app.waitFor
import glass.relay.standin.StandInData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The store against the box's catalogue, through the hub and the stand-in relay. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class StoreScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val data = StandInData(JsonParser.parseString(
        """{"box": {"id": "box-1", "token": "box-token"},
            "store": {"apps": [{"id": "com.example.notes", "name": "Notes", "description": "Quick notes"}]},
            "store_sheet": {"action_id": "act-1",
                            "sheet": {"app_id": "com.example.notes", "name": "Notes",
                                      "permissions": [{"scope": "notes.read", "grants": "Read your notes", "reason": "To list them"}]}}}"""
    ).asJsonObject)
    private var stand: StandInHub? = null

    @After
    fun stop() {
        stand?.close()
    }

    @Test
    fun anAppFromTheCatalogueIsInstalledOnceTheSheetIsAllowed() {
        val stand = StandInHub(data).also { stand = it }
        val relay = stand.relay
        val hub = stand.hub
        compose.setContent {
            val life by hub.life.collectAsState()
            StoreScreen(
                life, hub::askForStore, hub::install, {}, hub::removeApp, hub::openWorkshop, hub::closeWorkshop,
                hub::writeApp, hub::answerInstall, hub::clearLifeNotices, {},
            )
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Notes")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Install").performClick()

        waitFor("the box hears the install") { relay.heard.any { it.get("type")?.asString == "store.install" } }
        val install = relay.heard.last { it.get("type")?.asString == "store.install" }.getAsJsonObject("payload")
        assertEquals("com.example.notes", install.get("appId").asString)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Read your notes")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Allow").performClick()

        waitFor("the box hears the answer") { relay.heard.any { it.get("type")?.asString == "consent.decision" } }
        val answer = relay.heard.last { it.get("type")?.asString == "consent.decision" }.getAsJsonObject("payload")
        assertEquals("act-1", answer.get("action_id").asString)
        assertEquals(true, answer.get("approved").asBoolean)
    }
}
