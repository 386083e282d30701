package glass.relay.app.glasses

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.StandInHub
import glass.relay.app.waitFor
import glass.relay.standin.StandInData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The box asks the phone for a glasses photo over the link; the hub's camera door answers with a `glasses.camera.result`. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class GlassesCameraRequestTest {
    private val data = StandInData(JsonParser.parseString("""{"box": {"id": "box-1", "token": "box-token"}}""").asJsonObject)
    private var stand: StandInHub? = null

    @After
    fun stop() {
        stand?.close()
    }

    /** Opens the hub with capture consent set to [consent], asks for a photo and returns the phone's answer payload. */
    private fun askForPhoto(consent: Boolean, requestId: String): JsonObject {
        val hub = StandInHub(data).also { stand = it }
        RelayPrefs(hub.app).consentGiven = consent
        hub.relay.tell("glasses.camera", JsonParser.parseString("""{"request_id": "$requestId", "action": "photo"}""").asJsonObject)
        waitFor("the box hears the glasses.camera.result") {
            shadowOf(Looper.getMainLooper()).idle()
            hub.relay.heard.any { it.get("type")?.asString == "glasses.camera.result" }
        }
        return hub.relay.heard.last { it.get("type")?.asString == "glasses.camera.result" }.getAsJsonObject("payload")
    }

    @Test
    fun aPhotoBeforeConsentIsRefusedAsNotAllowed() {
        val result = askForPhoto(consent = false, requestId = "cam-1")

        assertEquals("cam-1", result.get("request_id").asString)
        assertEquals("photo", result.get("action").asString)
        assertEquals(false, result.get("filming").asBoolean)
        assertEquals("Recording isn't allowed on this phone yet.", result.get("error").asString)
        // The consent refusal carries words only, no reason code, and nothing landed.
        assertNull(result.get("reason"))
        assertNull(result.get("landed"))
    }

    @Test
    fun aPhotoWithConsentButNoGlassesPairedIsRefusedAsNeverFound() {
        val result = askForPhoto(consent = true, requestId = "cam-2")

        assertEquals("cam-2", result.get("request_id").asString)
        assertEquals("photo", result.get("action").asString)
        assertEquals(false, result.get("filming").asBoolean)
        // No pair is saved, so the connect is refused before any reach, with the code the box can act on.
        assertEquals("never_found", result.get("reason").asString)
        assertEquals(
            "Relay hasn't found your glasses yet. Open Relay's Glasses screen to connect them.",
            result.get("error").asString,
        )
        assertNull(result.get("landed"))
    }
}
