/*
 * Runs RelaydLink against a StandInRelay over real WebSockets. A shared listener pushes every
 * state change and frame into blocking queues. awaitState drains states until the wanted one
 * appears, skipping any in between. The first test checks the hello and the ack for a sent
 * message. The second dials a port with nothing listening and steps the backoff with a fake
 * scheduler. It then starts the relay on that port, drops it, and waits for the link to return.
 */
package glass.relay.bridge.link

import com.google.gson.JsonParser
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RelaydLinkTest {
    private val data = StandInData(JsonParser.parseString("""{"box": {"id": "box-1", "token": "box-token"}}""").asJsonObject)
    private var relay: StandInRelay? = null
    private var link: RelaydLink? = null

    private val states = LinkedBlockingQueue<RelaydLink.State>()
    private val frames = LinkedBlockingQueue<RelayEnvelope>()
    private val listener = object : RelaydLink.Listener {
        override fun onState(state: RelaydLink.State) { states.add(state) }
        override fun onFrame(envelope: RelayEnvelope) { frames.add(envelope) }
    }

    @After
    fun stop() {
        link?.close()
        relay?.stop()
    }

    private fun link(port: Int, scheduler: LinkScheduler): RelaydLink {
        val config = LinkConfig(endpoints(BoxAddress(relayUrl = "ws://127.0.0.1:$port", boxId = "box-1")), "box-token", "")
        // roll is fixed at 1.0 so the backoff delay is repeatable; the second test expects 500 ms.
        return RelaydLink(config, JvmWebSocket.Factory(), scheduler, PhoneHello(install = "phone-1"), roll = { 1.0 })
            .also { it.addListener(listener); link = it }
    }

    private fun awaitState(wanted: RelaydLink.State) {
        while (true) {
            // Each poll waits up to ten seconds, and a state that never comes fails the test.
            val next = states.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("never reached $wanted")
            if (next == wanted) return
        }
    }

    @Test
    fun saysHelloAndGetsItsFrameAcked() {
        val relay = StandInRelay(0, data).begin().also { relay = it }
        val link = link(relay.listeningPort, SystemLinkScheduler())

        link.connect()
        awaitState(RelaydLink.State.Open)
        val id = link.send("message", JSONObject().put("text", "hello box"))

        while (true) {
            val frame = frames.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no ack")
            // Only an ACK whose payload re matches the sent id ends the wait; any other frame is
            // skipped.
            if (frame.type == ServerFrame.ACK && frame.payloadObject()?.optString("re") == id) break
        }
        assertEquals("phone-1", relay.hello?.get("install")?.asString)
        assertEquals("message", relay.heard.last().get("type").asString)
    }

    @Test
    fun aRefusedThenClosedSocketBacksOffAndReconnects() {
        // Opening and closing a ServerSocket on port 0 yields a free port with nothing listening
        // on it.
        val port = ServerSocket(0).use { it.localPort }
        val scheduler = FakeLinkScheduler()
        val link = link(port, scheduler)

        // Nothing listens yet: the dial is refused and the link waits out its backoff.
        link.connect()
        awaitState(RelaydLink.State.Reconnecting)
        assertEquals(500L, scheduler.nextDelayMs())
        // At 499 ms of the 500 ms delay, the link must still be Reconnecting.
        scheduler.advance(499)
        assertEquals(RelaydLink.State.Reconnecting, link.currentState)

        relay = StandInRelay(port, data).begin()
        // The last millisecond fires the retry, which now finds the relay.
        scheduler.advance(1)
        awaitState(RelaydLink.State.Open)

        // The relay hangs up: the link waits again, then comes back.
        relay!!.drop(CloseCode.GoingAway, "restarting")
        awaitState(RelaydLink.State.Reconnecting)
        // The delay after the drop is only checked to exist, then advanced in full.
        assertNotNull(scheduler.nextDelayMs())
        scheduler.advance(scheduler.nextDelayMs()!!)
        awaitState(RelaydLink.State.Open)
        // phones shows that the relay holds a connection from the phone again.
        assertTrue(relay!!.phones.isNotEmpty())
    }
}
