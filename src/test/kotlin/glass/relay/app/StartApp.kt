package glass.relay.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, run by hand: opens [MainActivity] under Robolectric as a first start would, prints
 * the text on the screen it lands on and draws that screen to `target/start.png`.
 * Not part of the suite (the name matches no test pattern); run it with
 * `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<RelayApplication>()
        val start = app.getString(R.string.onboarding_start)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(start).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.advanceTimeBy(3_000)

        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        val lines = ArrayList<String>()
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.children.forEach(::walk)
        }
        walk(root)
        println("${app.javaClass.simpleName} started ${compose.activity.javaClass.simpleName}; the screen says:")
        lines.forEach { println("  $it") }

        val view = compose.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val out = File("target/start.png").absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("drawn to $out")
    }
}
