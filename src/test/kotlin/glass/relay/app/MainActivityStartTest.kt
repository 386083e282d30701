/*
 * Starts MainActivity through the compose rule on a fresh install and checks that setup opens on
 * its welcome step, showing both the door line and the start text. The application check fails
 * first, naming the class, if the running application is not RelayApplication.
 */
package glass.relay.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A first start opens on the welcome step of setup, through the app's own application class. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aFirstStartShowsTheWelcomeStep() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        check(app is RelayApplication) { "the manifest's application is ${app.javaClass.name}" }
        val start = app.getString(R.string.onboarding_start)
        // waitUntil keeps polling until the start text has a node and fails after ten seconds, so
        // the two asserts below only run once the text is on screen.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(start).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(app.getString(R.string.door_line)).assertExists()
        compose.onNodeWithText(start).assertExists()
    }
}
