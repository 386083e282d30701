/*
 * Opens the Day tab of a PairedApp seeded with JSON the relay holds, then follows taps into the
 * screens pushed over it, checking the frames the app sends back. onTheDay wraps the given body in
 * braces, taps the Day tab and waits until the day has loaded. tap waits for a label, clicks it
 * and idles, and foot first scrolls the first scrollable list to a link. Dates are built from
 * today in the system zone, so the seeded day is the one the screen treats as today.
 */
package glass.relay.app.ui

import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.heard
import glass.relay.app.idleUntil
import glass.relay.app.showsText
import glass.relay.app.tapTag
import glass.relay.bridge.shell.ShellRoute
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Day tab and the screens pushed over it, from MainActivity against the box's recorded day. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class DayScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val today = LocalDate.now()

    // The week around today, Sunday first in the test's locale.
    private val sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))

    /** The app on the box holding [held], opened on the Day tab once the box's day has come. */
    private fun onTheDay(held: String) = PairedApp("{$held}").also { paired ->
        tap(paired.app.getString(R.string.tab_day))
        // day stays null until the relay's day arrives, and the taps each test makes next need it
        // loaded.
        idleUntil("the day comes") { paired.app.conversation.day.value.day != null }
    }

    /** Taps [text], then lets the screen it opens run its effects. */
    private fun tap(text: String) {
        compose.showsText(text)
        compose.onNodeWithText(text).performClick()
        // Idling lets the opened screen run its entry effects, such as the requests it sends,
        // before the test reads them.
        compose.waitForIdle()
    }

    /** Taps a link at the foot of the day, scrolled into view first. */
    private fun foot(text: String) {
        // The first node that can scroll to an index is taken as the day's list, and it is
        // scrolled until the link is composed.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))
        tap(text)
    }

    @Test
    fun aMomentOfTheRecordedDayIsAskedOfTheBoxWhenPlayed() {
        // Nine in the morning today, in the system zone, starts the moment; its end is 1200
        // seconds later, which is 20 minutes.
        val nine = today.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant()
        onTheDay(
            """"day": {"date": "$today", "moments": [{"id": "m1", "startedAt": "$nine", "endedAt": "${nine.plusSeconds(1200)}",
                 "kind": "conversation", "title": "Coffee with Ana"}]}""",
        ).use { paired ->
            tap("Coffee with Ana")
            // Play appears only once the record screen is showing, so its presence is polled
            // before it is clicked.
            idleUntil("the record shows") { compose.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }

            compose.onNodeWithContentDescription("Play").performClick()

            // Playing asks the relay for the moment by its date and moment id.
            val play = paired.heard("day.play")
            assertEquals("$today", play.get("date").asString)
            assertEquals("m1", play.get("moment").asString)
        }
    }

    /**
     * The ar qualifier runs the same screen size in Arabic, a right-to-left locale.
     */
    @Test
    @Config(qualifiers = "ar-w411dp-h891dp")
    fun aPlanOfTheDayShowsOnAPhoneInArabic() {
        val nine = today.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant()
        onTheDay(
            """"day": {"date": "$today", "events": [{"id": "e1", "startsAt": "$nine", "endsAt": "${nine.plusSeconds(1800)}", "title": "Standup"}]}""",
        ).use { compose.showsText("Standup") }
    }

    @Test
    fun aReminderDueTodayTickedOnTheDayIsDoneOnTheBox() = onTheDay(
        """"day": {"date": "$today"}, "notes": {"notes": []},
           "reminders": {"reminders": [{"id": "r1", "text": "Call the dentist", "date": "$today"}]}""",
    ).use { paired ->
        compose.showsText("Call the dentist")

        // The done control is found by its test tag.
        compose.tapTag("notes.reminder.done")

        val put = paired.heard("reminder.put")
        assertEquals("r1", put.get("id").asString)
        assertEquals(true, put.get("done").asBoolean)
    }

    @Test
    fun aNotePinnedAmongTheNotesIsPinnedOnTheBox() = onTheDay(
        """"day": {"date": "$today"}, "notes": {"notes": [{"id": "n1", "kind": "fact", "title": "Ana likes oat milk"}]}""",
    ).use { paired ->
        foot(paired.app.getString(R.string.day_all_notes))
        // Opens the note from the list of all notes, where Pin is offered.
        tap("Ana likes oat milk")
        tap("Pin")

        // The pin frame names the note by id and sets pinned to true.
        val pin = paired.heard("note.pin")
        assertEquals("n1", pin.get("id").asString)
        assertEquals(true, pin.get("pinned").asBoolean)
    }

    @Test
    fun saveAllFromThePhotosMenuHandsTheAlbumToTheGallery() {
        val photo = "IMG_20260105_090000.jpg"
        // The before hook creates the album folder and writes a 16-byte photo into it.
        PairedApp(before = { File(it.imports.album.apply { mkdirs() }, photo).writeBytes(ByteArray(16)) }).use { paired ->
            tap(paired.app.getString(R.string.tab_day))
            foot(paired.app.getString(R.string.day_all_photos))
            // Opens the photos screen's more menu, where save-all is offered.
            compose.onNodeWithContentDescription(paired.app.getString(R.string.photos_more)).performClick()
            tap(paired.app.getString(R.string.photos_save_all))

            idleUntil("the gallery is handed the photo") {
                // The shadow content resolver records inserts; the photo counts as handed over
                // once an insert carries its display name.
                shadowOf(paired.app.contentResolver).insertStatements
                    .any { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == photo }
            }
        }
    }

    @Test
    fun theCalendarAsksForItsWeekAndOpensTheRecordOfAPlannedDay() = onTheDay(
        """"day": {"date": "$today"}, "calendar": {"from": "$sunday", "to": "${sunday.plusDays(6)}", "days": [{"date": "$today",
             "events": [{"id": "e1", "startsAt": "${today}T12:00:00Z", "endsAt": "${today}T12:30:00Z", "title": "Standup"}]}]}""",
    ).use { paired ->
        foot(paired.app.getString(R.string.day_week_and_month))

        // Opening the calendar asks for the seven days from Sunday through the following Saturday,
        // which is the range the seed answers.
        val asked = paired.heard("calendar.request")
        assertEquals("$sunday", asked.get("from").asString)
        assertEquals("${sunday.plusDays(6)}", asked.get("to").asString)
        tap("Standup")

        // Tapping a planned event pushes the record of its day, a Record route keyed by the date
        // string.
        idleUntil("the day's record opens") { paired.app.conversation.shell.current.top == ShellRoute.Record("$today") }
    }
}
