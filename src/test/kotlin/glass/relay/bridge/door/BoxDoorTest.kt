/*
 * Tests BoxDoor, which sends requests to a box through a tunnel on the relay. A request to the
 * ledger's box returns the box's JSON answer, and the relay logs the request line. A box id the
 * relay does not know reads as asleep. A fresh relay is started for each test, and door builds a
 * door for any box id.
 */
package glass.relay.bridge.door

import com.google.gson.JsonParser
import glass.relay.app.waitFor
import glass.relay.bridge.link.BoxAddress
import glass.relay.bridge.link.JvmWebSocket
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.endpoints
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoxDoorTest {
    private val data = StandInData(
        JsonParser.parseString(
            """{"box": {"id": "box-1", "token": "box-token"},
                "door": {"/v1/standing": {"standing": [{"connector": "mail", "effect": "send"}]}}}""",
        ).asJsonObject,
    )
    private lateinit var relay: StandInRelay

    @Before
    fun start() {
        relay = StandInRelay(0, data).begin()
    }

    @After
    fun stop() = relay.stop()

    private fun door(box: String): BoxDoor {
        val address = BoxAddress(relayUrl = "ws://127.0.0.1:${relay.listeningPort}", boxId = box)
        // open can return null, and the !! makes a failed open throw inside the helper.
        return BoxDoor.open(LinkConfig(endpoints(address), "box-token", ""), JvmWebSocket.Factory())!!
    }

    @Test
    fun aRequestThroughTheTunnelComesBackWithTheBoxsAnswer() {
        val door = door("box-1")
        // json returns the parsed body together with the raw result, with a 10,000 ms timeout.
        val (json, result) = door.json("/v1/standing", 10_000)
        door.close()

        assertTrue(door.relayed)
        assertEquals(200, (result as BoxResult.Answered).response.status)
        assertEquals("mail", json!!.getJSONArray("standing").getJSONObject(0).getString("connector"))
        // The relay recorded exactly one request, as its method and path.
        assertEquals(listOf("GET /v1/standing"), relay.asked)
    }

    @Test
    fun aBoxTheRelayDoesNotHaveReadsAsAsleep() {
        val door = door("another-box")
        // The relay refuses the tunnel as it opens; a request sent while that close is read could fail on the send first.
        waitFor("the relay to refuse the tunnel") { !door.isOpen() }
        val result = door.fetch("/v1/standing", timeoutMs = 10_000)
        door.close()

        // A refused tunnel maps to DoorFailure.Asleep.
        assertEquals(BoxResult.Failed(DoorFailure.Asleep), result)
    }
}
