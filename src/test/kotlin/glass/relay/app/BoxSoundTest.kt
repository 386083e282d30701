/*
 * Checks that when the box asks for a sound and its link fails while the phone is still loading
 * it, the box gets back a refusal that carries the same request id. The link is registered with
 * Robolectric's shadow player, and the test captures that player's shadow as the app creates it.
 * It waits for the preparing state and only then fires the error, so the error arrives in the
 * middle of the load.
 */
package glass.relay.app

import android.media.MediaPlayer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Sounds the box asks the phone to play, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class BoxSoundTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aLinkThatFailsWhileLoadingIsAnsweredWithARefusal() = PairedApp().use { paired ->
        val url = "https://sounds.example/chime.mp3"
        // The link is still loading when the phone's player reports it cannot be read.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, -1))
        var loading: ShadowMediaPlayer? = null
        // The create listener passes on the shadow of the player the app makes, so the test can
        // trigger that player's error listener itself.
        ShadowMediaPlayer.setCreateListener { _, shadow -> loading = shadow }

        paired.relay.tell("sound.play", JsonObject().apply {
            addProperty("request_id", "chime-1")
            addProperty("url", url)
        })
        idleUntil("the phone loads the link") { loading?.state == ShadowMediaPlayer.State.PREPARING }
        loading!!.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)

        // This uses PairedApp's own heard, which waits for a sound.result frame before reading its
        // payload.
        val answer = paired.heard("sound.result")
        assertEquals("chime-1", answer.get("request_id").asString)
        assertEquals("I can't play that", answer.get("error").asString)
    }
}
