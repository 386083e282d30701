package glass.relay.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import glass.relay.bridge.wake.AgentName
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Jobs that wait on the box and the services doing what the app asks of them: notes kept, credits,
 * the fitness coach, the store, answered cards and the meeting's chapters, from MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class BoxJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Taps [text] once it shows, the last of its kind (a sheet's, over the screen). */
    private fun tap(text: String) {
        compose.showsText(text)
        compose.onAllNodesWithText(text).onLast().performClick()
        compose.waitForIdle()
    }

    private fun PairedApp.word(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun PairedApp.back() = activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** The Day tab's All notes, scrolled to and opened. */
    private fun PairedApp.openNotes() {
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(word(R.string.day_all_notes)))
        tap(word(R.string.day_all_notes))
    }

    @Test
    fun aNoteAddedAmongTheNotesIsStillThereAfterTheNextDay() {
        val today = LocalDate.now()
        PairedApp("""{"day": {"date": "$today"}, "notes": {"notes": []}}""").use { paired ->
            tap(paired.word(R.string.tab_day))
            paired.openNotes()
            val field = hasSetTextAction() and hasText(paired.word(R.string.notes_add_note))
            idleUntil("the notes arrive") { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(field).performTextInput("Oat milk for Ana")
            compose.onNode(hasSetTextAction() and hasText("Oat milk for Ana")).performImeAction()
            assertEquals("Oat milk for Ana", paired.heard("note.put").get("title").asString)
            // Still on the notes: the new one is a row at once, not the field's words.
            idleUntil("the note shows") { compose.onAllNodes(hasText("Oat milk for Ana") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

            // Away from the Day and back: the day is asked for again, and the box's notes hold the new one.
            paired.back()
            tap(paired.word(R.string.tab_relay))
            val asked = paired.relay.heard.count { it.get("type")?.asString == "day.request" }
            tap(paired.word(R.string.tab_day))
            idleUntil("the day is asked again") { paired.relay.heard.count { it.get("type")?.asString == "day.request" } > asked }
            paired.openNotes()
            compose.showsText("Oat milk for Ana")
        }
    }

    @Test
    fun aNoteRemovedAmongTheNotesStaysGone() {
        val today = LocalDate.now()
        PairedApp("""{"day": {"date": "$today"}, "notes": {"notes": [{"id": "n1", "kind": "fact", "title": "Ana likes oat milk"}]}}""").use { paired ->
            tap(paired.word(R.string.tab_day))
            paired.openNotes()
            tap("Ana likes oat milk")
            tap(paired.word(R.string.notes_remove))

            // The box's notes, which the next day.request serves, no longer hold it.
            assertEquals("n1", paired.heard("note.remove").get("id").asString)
            idleUntil("the box lets the note go") { paired.relay.notes?.getAsJsonArray("notes")?.size() == 0 }
        }
    }

    @Test
    fun theCreditsPageShowsTheAccountsMovements() = PairedApp(
        """{"account": {"credits": {"spendable": 1250, "granted": 1000, "purchased": 250,
            "events": [{"kind": "grant", "delta": 1000, "reason": "Monthly credits", "at": "2026-01-01T09:00:00Z"}]}}}""",
        signedIn = true,
    ).use { paired ->
        compose.openSettings()
        compose.onNodeWithTag("settings.credits").performScrollTo().performClick()
        compose.showsText("Monthly credits")
    }

    /** The run's fitness day (a profile complete but for its units, a weigh-in, a meal) and what the coach makes of things. */
    private val fitness = """{"fitness": {
        "state": {"available": true, "day": "2025-01-10", "today": "2025-01-10", "eaten": {"kcal": 420},
                  "profile": {"sex": "female", "birthYear": 1990, "heightCm": 168, "activity": "moderate"},
                  "weights": [{"id": "w1", "at": "2025-01-08T07:00:00Z", "kg": 64.5, "source": "typed"}],
                  "meals": [{"id": "m1", "at": "2025-01-10T08:00:00Z", "day": "2025-01-10", "name": "Oats with berries", "kcal": 420, "source": "photo"}],
                  "can": {"look": true}},
        "look_meal": {"name": "Salmon and rice", "kcal": 610, "protein": 38, "carbs": 62, "fat": 21},
        "plan": {"name": "Three-day split", "days": [{"name": "Push", "exercises": [{"key": "bench", "name": "Bench press", "sets": 3, "reps": "8"}]},
                                                      {"name": "Pull", "exercises": [{"key": "row", "name": "Row", "sets": 3, "reps": "10"}]}]},
        "history": [{"day": "2025-01-09", "kcal": 1900, "meals": 3}]}}"""

    /** The app opened on Life → Fitness once the coach's day has come. */
    private fun onFitness() = PairedApp(fitness).also { paired ->
        tap(paired.word(R.string.tab_life))
        tap(paired.word(R.string.life_tile_fitness))
        compose.showsText(paired.word(R.string.fitness_tab_scans))
    }

    @Test
    fun yourDetailsAreSavedWithTheCoach() = onFitness().use { paired ->
        compose.tapTag("fitness.setup")
        compose.onNodeWithText(paired.word(R.string.fitness_save)).performScrollTo().performClick()

        compose.showsText(paired.word(R.string.fitness_all_saved))
        assertTrue(paired.relay.fitness.state.getAsJsonObject("profile").has("units"))
    }

    @Test
    fun aMealIsLoggedByTheGlassesLook() = onFitness().use { paired ->
        tap(paired.word(R.string.fitness_log_meal))
        tap(paired.word(R.string.fitness_log_glasses))

        compose.showsText("Salmon and rice")
    }

    @Test
    fun aTrainingPlanIsMade() = onFitness().use { paired ->
        tap(paired.word(R.string.fitness_tab_training))
        tap(paired.word(R.string.fitness_make_plan))

        compose.showsText("Three-day split")
    }

    @Test
    fun progressSumsUpTheDaysLogged() = onFitness().use { paired ->
        tap(paired.word(R.string.fitness_tab_progress))

        compose.showsText(paired.word(R.string.fitness_logged_days, 2, 2))
    }

    @Test
    fun anInstalledAppIsOpenInTheStoreAndDeletedFromIt() = PairedApp(
        """{"apps": {"apps": [{"id": "com.example.notes", "name": "Notes"}]},
            "store": {"apps": [{"id": "com.example.notes", "name": "Notes", "description": "Quick notes"}]}}""",
    ).use { paired ->
        val life = paired.app.conversation.life
        idleUntil("the box tells its apps") { life.value.installed.isNotEmpty() }
        tap(paired.word(R.string.tab_life))
        compose.onNodeWithContentDescription(paired.word(R.string.life_apps)).performClick()
        compose.showsText(paired.word(R.string.store_open))

        tap(paired.word(R.string.store_delete))

        idleUntil("the box lets the app go") { life.value.installed.isEmpty() }
        assertTrue(paired.relay.installed.isEmpty())
    }

    @Test
    fun aCardAnsweredOnTheWorkStackLeavesIt() {
        val card = """{"id": "lunch_day", "seq": 1, "rev": 1, "title": "Lunch with Dana on Thursday?", "state": "open",
            "blocks": [{"kind": "buttons", "buttons": [{"id": "yes", "label": "Yes"}, {"id": "no", "label": "Not this week"}]}]}"""
        // The box's feed asks with the card, and the box holds the card itself.
        PairedApp("""{"door": {"/v1/feed": {"needs_you": [{"id": "f1", "kind": "needs_you", "title": "Lunch", "card": $card}]}}}""").use { paired ->
            paired.relay.tell("card", JsonParser.parseString(card).asJsonObject)
            tap(paired.word(R.string.tab_work))
            compose.showsText("Lunch with Dana on Thursday?")

            compose.onAllNodesWithTag("work.ask.answer").onFirst().performClick()

            assertEquals("yes", paired.heard("card.answer").get("action").asString)
            idleUntil("the ask leaves the stack") { compose.onAllNodesWithTag("work.ask.answer").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aChapterTheBoxHoldsIsReachedAfterTheHello() = PairedApp(
        """{"meeting": {"chapters": ["calls"]}}""",
        before = { RelayPrefs(it).hasMetAgent = false },
    ).use { paired ->
        // The meeting runs on the app's clock: it is let run while each step is waited for.
        fun shows(text: String) = idleUntil("\"$text\" shows") {
            compose.mainClock.advanceTimeBy(50)
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
        for (step in listOf(paired.word(R.string.consent_allow), AgentName.choices.first(), paired.word(R.string.meet_continue))) {
            shows(step)
            compose.onAllNodesWithText(step).onLast().performClick()
        }

        shows(paired.word(R.string.meet_calls_call_me))
        assertEquals("calls", paired.relay.meeting.last())
    }
}
