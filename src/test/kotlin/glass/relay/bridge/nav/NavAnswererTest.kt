package glass.relay.bridge.nav

import android.app.NotificationManager
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import glass.relay.app.RelayApplication
import glass.relay.app.StandInHub
import glass.relay.app.openlink.LinkOpener
import glass.relay.app.waitFor
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The box asks the phone for directions over the link; the hub's NavAnswerer answers with a `nav.result`. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class NavAnswererTest {
    private val data = StandInData(JsonParser.parseString("""{"box": {"id": "box-1", "token": "box-token"}}""").asJsonObject)
    private var stand: StandInHub? = null

    @After
    fun stop() {
        stand?.close()
    }

    /** Sends a `nav.request` from the box and returns the phone's `nav.result` payload. */
    private fun ask(relay: StandInRelay, request: String): JsonObject {
        relay.tell("nav.request", JsonParser.parseString(request).asJsonObject)
        // The phone opens and posts on the main thread, so the main looper is run while waiting.
        waitFor("the box hears the nav.result") {
            shadowOf(Looper.getMainLooper()).idle()
            relay.heard.any { it.get("type")?.asString == "nav.result" }
        }
        return relay.heard.last { it.get("type")?.asString == "nav.result" }.getAsJsonObject("payload")
    }

    private fun linkNote() =
        shadowOf(stand!!.app.getSystemService(NotificationManager::class.java)).getNotification("relay.open.link", LinkOpener.NOTE_ID)

    @Test
    fun aRouteAskedForWhileTheAppIsAwayIsPostedAsANoteAndAnsweredOk() {
        val relay = StandInHub(data).also { stand = it }.relay

        val result = ask(relay, """{"request_id": "nav-1", "action": "start", "query": "Gare du Nord, Paris", "mode": "walking"}""")

        assertEquals("nav-1", result.get("request_id").asString)
        assertEquals(true, result.get("ok").asBoolean)
        assertNull(result.get("code"))
        // Not in front and no Google Maps here: the note carries the browser's walking directions.
        val note = linkNote()
        assertNotNull("the link note is posted", note)
        assertEquals(
            "https://www.google.com/maps/dir/?api=1&destination=Gare+du+Nord%2C+Paris&travelmode=walking",
            shadowOf(note!!.contentIntent).savedIntent.getStringExtra("relay_open_link"),
        )
    }

    @Test
    fun aStartWithNoPlaceIsRefusedAsNoMatchAndNothingIsPosted() {
        val relay = StandInHub(data).also { stand = it }.relay

        val result = ask(relay, """{"request_id": "nav-2", "action": "start", "query": "   "}""")

        assertEquals("nav-2", result.get("request_id").asString)
        assertEquals(false, result.get("ok").asBoolean)
        assertEquals("no_match", result.get("code").asString)
        assertNull(linkNote())
    }
}
