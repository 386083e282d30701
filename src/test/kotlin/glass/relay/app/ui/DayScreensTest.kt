package glass.relay.app.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import glass.relay.app.RelayApplication
import glass.relay.app.StandInHub
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.waitFor
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Day tab and the screens pushed over it, against the box's recorded day through the hub and the stand-in relay. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class DayScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private var stand: StandInHub? = null

    @After
    fun stop() {
        stand?.close()
    }

    /** The hub on a link to a stand-in relay whose box holds [held], opened. */
    private fun connected(held: String): Pair<ConversationHub, StandInRelay> {
        val data = StandInData(JsonParser.parseString("""{"box": {"id": "box-1", "token": "box-token"}, $held}""").asJsonObject)
        val stand = StandInHub(data).also { stand = it }
        return stand.hub to stand.relay
    }

    private fun heard(relay: StandInRelay, type: String): JsonObject {
        waitFor("the box hears $type") { relay.heard.any { it.get("type")?.asString == type } }
        return relay.heard.last { it.get("type")?.asString == type }.getAsJsonObject("payload")
    }

    private fun shows(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aMomentOfTheRecordedDayIsAskedOfTheBoxWhenPlayed() {
        val (hub, relay) = connected(
            """"day": {"date": "2026-01-05", "moments": [{"id": "m1", "startedAt": "2026-01-05T09:00:00Z",
                 "endedAt": "2026-01-05T09:20:00Z", "kind": "conversation", "title": "Coffee with Ana"}]}""",
        )
        compose.setContent {
            val day by hub.day.collectAsState()
            DayRecordScreen("2026-01-05", day, {}, hub::askForDay, hub::leaveDay, hub::playMoment, hub::decideProposal, {})
        }
        shows("Coffee with Ana")

        compose.onNodeWithContentDescription("Play").performClick()

        val play = heard(relay, "day.play")
        assertEquals("2026-01-05", play.get("date").asString)
        assertEquals("m1", play.get("moment").asString)
    }

    @Test
    fun aReminderDueTodayTickedOnTheDayIsDoneOnTheBox() {
        val today = LocalDate.now().toString()
        val (hub, relay) = connected(
            """"day": {"date": "$today"}, "notes": {"notes": []},
               "reminders": {"reminders": [{"id": "r1", "text": "Call the dentist", "date": "$today"}]}""",
        )
        compose.setContent {
            val day by hub.day.collectAsState()
            DayScreen(
                day, { _ -> }, hub::askForDay, hub::leaveDay, {}, {}, {}, {}, {}, { _, _, _ -> }, {},
                hub.notesActions.setReminderDone, true, null, {}, null,
            )
        }
        shows("Call the dentist")

        compose.onNode(isToggleable()).performClick()

        val put = heard(relay, "reminder.put")
        assertEquals("r1", put.get("id").asString)
        assertEquals(true, put.get("done").asBoolean)
    }

    @Test
    fun aNotePinnedAmongTheNotesIsPinnedOnTheBox() {
        val (hub, relay) = connected(""""notes": {"notes": [{"id": "n1", "kind": "fact", "title": "Ana likes oat milk"}]}""")
        hub.askForDay("")
        compose.setContent {
            val day by hub.day.collectAsState()
            NotesScreen(day, "", {}, hub.notesActions)
        }
        shows("Ana likes oat milk")

        compose.onNodeWithText("Ana likes oat milk").performClick()
        compose.onNodeWithText("Pin").performClick()

        val pin = heard(relay, "note.pin")
        assertEquals("n1", pin.get("id").asString)
        assertEquals(true, pin.get("pinned").asBoolean)
    }

    @Test
    fun theCalendarAsksForItsWeekAndOpensTheRecordOfAPlannedDay() {
        val (hub, relay) = connected(
            """"calendar": {"from": "2026-01-04", "to": "2026-01-10", "days": [{"date": "2026-01-07",
                 "events": [{"id": "e1", "startsAt": "2026-01-07T12:00:00Z", "endsAt": "2026-01-07T12:30:00Z", "title": "Standup"}]}]}""",
        )
        var opened: String? = null
        compose.setContent {
            val day by hub.day.collectAsState()
            CalendarScreen("2026-01-07", day, {}, hub::askForCalendar, hub::leaveCalendar, { opened = it }, null, {})
        }
        // The week around the day, Sunday first in the test's locale.
        val asked = heard(relay, "calendar.request")
        assertEquals("2026-01-04", asked.get("from").asString)
        assertEquals("2026-01-10", asked.get("to").asString)
        shows("Standup")

        compose.onNodeWithText("Standup").performClick()

        assertEquals("2026-01-07", opened)
    }
}
