package glass.relay.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import com.google.gson.JsonObject
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.idleUntil
import glass.relay.app.showsText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.OutputStream

/** Fitness from Life: meals from a photo, scans of oneself and a friend shared as posters, and the grocery list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FitnessJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val json = """{"box": {"id": "box-1"},
        "fitness": {
          "state": {"available": true, "day": "2025-01-10", "today": "2025-01-10", "eaten": {"kcal": 0},
                    "can": {"photo": true, "scan": true, "groceries": true}},
          "photo_meal": {"name": "Oats with berries", "kcal": 420, "protein": 14, "carbs": 68, "fat": 9},
          "reports": {"face": {"overall": 72, "overallBand": "high", "potential": 81,
                               "areas": [{"area": "skin", "title": "Skin", "score": 70, "seen": "Even tone", "lever": "Sunscreen daily"}]}},
          "grocery_plan": {"title": "Oats week", "meals": ["Oats with berries"],
                           "items": [{"name": "Rolled oats", "quantity": 1, "unit": "kg", "section": "pantry"},
                                     {"name": "Blueberries", "quantity": 2, "unit": "punnets", "section": "produce"}]}}}"""

    /** The app paired to the stand-in box, on a phone with a camera it may use, opened on Life → Fitness. */
    private fun fitness(): PairedApp = PairedApp(json) { app ->
        // FileProvider keeps each authority's folders for the JVM's life; each test's app has its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }.also { paired ->
        tap(paired.app.getString(R.string.tab_life))
        tap(paired.app.getString(R.string.life_tile_fitness))
        // The box's day has come when the screen's tabs show.
        compose.showsText(paired.app.getString(R.string.fitness_tab_scans))
    }

    /** Waits, running the main looper and the screen's frames, until [done] holds. */
    private fun until(what: String, done: () -> Boolean) =
        idleUntil(what) { compose.onAllNodes(isRoot()).fetchSemanticsNodes().isNotEmpty() && done() }

    /** Taps [text] on screen, the last of its kind when [last]. */
    private fun tap(text: String, last: Boolean = false) {
        compose.showsText(text)
        compose.onAllNodesWithText(text).run { if (last) onLast() else onFirst() }.performClick()
    }

    /** Scrolls the page's list to [text]. */
    private fun scrollTo(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring = substring))

    /** A small real JPEG, written to [out]. */
    private fun photo(out: OutputStream) = out.use {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** Answers the activity the app started for a result: [answer] writes what it hands back. */
    private fun PairedApp.answer(answer: (Intent) -> Intent?) = activity.onActivity { activity ->
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer(asked))
    }

    /** The system camera's shot, written where the app asked. */
    private fun PairedApp.cameraShoots() = answer { asked ->
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
        @Suppress("DEPRECATION") val target = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The app's own file behind the shared uri: FileProvider's "camera" folder in the cache.
        assertEquals("${app.packageName}.files", target.authority)
        photo(File(File(app.cacheDir, target.pathSegments[0]), target.lastPathSegment!!).outputStream())
        null
    }

    private fun PairedApp.commands(verb: String): List<JsonObject> = relay.heard
        .filter { it.get("type")?.asString == "fitness.command" }
        .map { it.getAsJsonObject("payload") }
        .filter { it.get("verb")?.asString == verb }

    /** The chooser the app opened, and what it shares. */
    private fun PairedApp.shared(): Intent {
        lateinit var chooser: Intent
        until("a share sheet opens") {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
                ?.also { chooser = it } != null
        }
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** From the Scans tab, the face's [action] (its own or a friend's), shot with the camera and scored. */
    private fun PairedApp.scansAFace(action: Int) {
        tap(app.getString(R.string.fitness_tab_scans))
        // The face's actions come below the body's.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToKey("friend-face")
        tap(app.getString(action), last = true)
        if (action == R.string.fitness_scan_friend) tap(app.getString(R.string.fitness_friend_ready))
        tap(app.getString(R.string.fitness_log_camera))
        cameraShoots()
        tap(app.getString(R.string.fitness_camera_use))
        // The flow rests on its "Scored." for a second, on the screen's clock.
        compose.showsText(app.getString(R.string.fitness_scored))
        compose.mainClock.advanceTimeBy(1_100)
    }

    /** The result's share glyph, then the poster's Share: what goes to the chooser. */
    private fun PairedApp.sharesThePoster(): Intent {
        compose.onNode(hasContentDescription(app.getString(R.string.fitness_share))).performClick()
        tap(app.getString(R.string.fitness_share))
        return shared()
    }

    private fun ComposeTestRule.logsTheMeal(paired: PairedApp) {
        showsText("Oats with berries")
        val sent = paired.commands("meal.photo").single().getAsJsonObject("args").get("attachment").asString
        assertTrue(sent, sent.startsWith("att_"))
        assertEquals("image/jpeg", paired.relay.uploads.getValue(sent).declared.get("mime").asString)
    }

    @Test
    fun aMealIsLoggedFromAPickedPhoto() = fitness().use { paired ->
        tap(paired.app.getString(R.string.fitness_log_meal))
        tap(paired.app.getString(R.string.fitness_log_library))
        val picked = File(paired.app.cacheDir, "picked.jpg").also { photo(it.outputStream()) }
        paired.answer { Intent().setData(Uri.fromFile(picked)) }

        compose.logsTheMeal(paired)
    }

    @Test
    fun aMealIsLoggedFromTheCamera() = fitness().use { paired ->
        tap(paired.app.getString(R.string.fitness_log_meal))
        tap(paired.app.getString(R.string.fitness_log_camera))
        paired.cameraShoots()

        compose.logsTheMeal(paired)
    }

    @Test
    fun aScanOfYourselfIsScoredKeptAndSharedAsAPoster() = fitness().use { paired ->
        paired.scansAFace(R.string.fitness_new_scan)

        // Scored, the scan flow gives way to the Fitness page again, with the scan's report.
        compose.showsText(paired.app.getString(R.string.fitness_tab_scans))
        scrollTo("Sunscreen daily", substring = true)
        assertFalse(paired.commands("scan.face").single().getAsJsonObject("args").has("guest"))
        until("the box keeps it as the latest face scan") { paired.app.conversation.fitness.value.day?.face != null }

        assertEquals("image/png", paired.sharesThePoster().type)
        // The poster wore the scan's own photo, fetched back from the box.
        assertEquals(1, paired.commands("photo").size)
    }

    @Test
    fun aFriendsScanIsScoredNotKeptAndShared() = fitness().use { paired ->
        paired.scansAFace(R.string.fitness_scan_friend)

        compose.showsText(paired.app.getString(R.string.fitness_friend_not_kept))
        assertTrue(paired.commands("scan.face").single().getAsJsonObject("args").get("guest").asBoolean)
        assertEquals(null, paired.app.conversation.fitness.value.day?.face)

        assertEquals("image/png", paired.sharesThePoster().type)
    }

    @Test
    fun theGroceryListIsMadeTickedAndShared() = fitness().use { paired ->
        scrollTo(paired.app.getString(R.string.fitness_groceries))
        tap(paired.app.getString(R.string.fitness_groceries))
        tap(paired.app.getString(R.string.fitness_make_list))
        compose.showsText("Oats week")
        scrollTo("Blueberries, 2 punnets")
        tap("Blueberries, 2 punnets")

        until("the box ticks the line") {
            paired.relay.fitness.state.getAsJsonObject("groceries").getAsJsonArray("items")[1].asJsonObject.get("checked")?.asBoolean == true
        }
        val check = paired.commands("groceries.check").single().getAsJsonObject("args")
        assertEquals(1, check.get("index").asInt)
        compose.showsText("\u2713")

        scrollTo(paired.app.getString(R.string.fitness_share_list))
        tap(paired.app.getString(R.string.fitness_share_list))
        val text = paired.shared().getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "Rolled oats, 1 kg" in text)
        assertFalse(text, "Blueberries" in text)
    }
}
