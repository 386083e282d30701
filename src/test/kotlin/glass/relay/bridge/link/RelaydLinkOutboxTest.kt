/*
 * Checks RelaydLink's outbox with a fake scheduler and socket factory. Frames sent before
 * connecting wait until the handshake (auth, then phone.hello) has gone out. A frame older than
 * its time to live is dropped and reported through onExpired.
 */
package glass.relay.bridge.link

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelaydLinkOutboxTest {

    @Test
    fun framesSentWhileDownGoOutAfterTheHandshakeAndStaleOnesExpire() {
        val scheduler = FakeLinkScheduler()
        val sockets = MockRelaySocketFactory()
        val config = LinkConfig(listOf(BoxEndpoint("wss://relay/?id=b&p=phone.v1", BoxRoute.Relay)), "tok", "")
        val link = RelaydLink(config, sockets, scheduler, PhoneHello(install = "phone-1"))
        val expired = mutableListOf<ExpiredFrame>()
        link.addListener(object : RelaydLink.Listener {
            override fun onExpired(frames: List<ExpiredFrame>) { expired += frames }
        })

        link.send("utterance", JSONObject().put("text", "too late"))
        // Advancing the fake clock 46,000 ms ages the utterance past its limit, while the message
        // sent afterwards is still fresh.
        scheduler.advance(46_000)
        val kept = link.send("message", JSONObject().put("text", "still wanted"))
        link.connect()
        sockets.latest!!.open()

        val types = sockets.latest!!.sent.map { JSONObject(it).getString("type") }
        assertEquals(listOf("auth", "phone.hello", "message"), types)
        // send returns the frame id, which must match the id on the wire.
        assertEquals(kept, JSONObject(sockets.latest!!.sent.last()).getString("id"))
        assertEquals(listOf("utterance"), expired.map { it.type })
    }
}
