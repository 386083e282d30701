/*
 * Drives DaySession against a local StandInRelay over a real RelaydLink. The session asks for a
 * day and plays its one moment through a recording speaker, and a second play of the same moment
 * stops it. Relay frames and session state change on other threads, so the test polls with waitFor
 * rather than asserting at once. After each test the link, the relay and the executor are closed,
 * in that order.
 */
package glass.relay.bridge.day

import com.google.gson.JsonParser
import glass.relay.bridge.link.BoxAddress
import glass.relay.bridge.link.JvmWebSocket
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.PhoneHello
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.link.SystemLinkScheduler
import glass.relay.bridge.link.endpoints
import glass.relay.bridge.sound.SoundOutcome
import glass.relay.bridge.sound.SoundRequest
import glass.relay.bridge.sound.SoundStream
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Playing a moment of the recorded day: the box's sound for it is heard, and a second tap stops it. */
@RunWith(RobolectricTestRunner::class)
class DaySessionTest {
    private val data = StandInData(JsonParser.parseString(
        """{"box": {"id": "box-1", "token": "box-token"},
            "day": {"date": "2026-01-05", "moments": [{"id": "m1", "startedAt": "2026-01-05T09:00:00Z",
                    "endedAt": "2026-01-05T09:20:00Z", "kind": "conversation", "title": "Coffee with Ana"}]}}"""
    ).asJsonObject)
    /**
     * A single-thread executor runs the session's work one task at a time and is shut down in
     * stop.
     */
    private val thread = Executors.newSingleThreadExecutor()
    private var relay: StandInRelay? = null
    private var link: RelaydLink? = null

    @After
    fun stop() {
        link?.close()
        relay?.stop()
        thread.shutdownNow()
    }

    /** The phone's speaker, as the session sees it: it starts what it is handed until stopped. */
    private class Speaker : DaySession.MomentPlayer {
        /**
         * The list is copy-on-write and the counter is volatile, so the test thread can read what
         * other threads wrote.
         */
        val started = CopyOnWriteArrayList<String>()
        @Volatile var stops = 0

        /**
         * Reports Playing at once and never calls ended, so playback leaves PLAYING only through a
         * stop.
         */
        override fun start(request: SoundRequest, stream: SoundStream?, started: (SoundOutcome) -> Unit, ended: () -> Unit) {
            this.started += request.requestID
            started(SoundOutcome.Playing(request.title))
        }

        /**
         * Counts each stop and always returns true.
         */
        override fun stop(): Boolean {
            stops++
            return true
        }
    }

    /**
     * Polls every 20 ms for up to ten seconds, then fails with the condition's name.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > until) throw AssertionError("never: $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun aTappedMomentPlaysTheBoxsSoundAndASecondTapStopsIt() {
        val relay = StandInRelay(0, data).begin().also { relay = it }
        val config = LinkConfig(endpoints(BoxAddress(relayUrl = "ws://127.0.0.1:${relay.listeningPort}", boxId = "box-1")), "box-token", "")
        val link = RelaydLink(config, JvmWebSocket.Factory(), SystemLinkScheduler(), PhoneHello(install = "phone-1")).also { link = it }
        val speaker = Speaker()
        val session = DaySession(link, { thread.execute(it) }, player = speaker)
        // The session is attached before the link connects, so it sees the link open.
        session.attach()
        link.connect()
        waitFor("the link opens") { session.state.linkOpen }
        // The date matches the ledger's day, whose only moment is m1.
        session.ask("2026-01-05")
        waitFor("the day arrives") { session.state.day?.date == "2026-01-05" }
        val moment = session.state.day!!.moments.single()

        session.play(moment)

        waitFor("the moment plays") { session.state.playback.of("m1") == MomentPlayback.Phase.PLAYING }
        // single fails unless exactly one day.play frame reached the relay.
        val asked = relay.heard.single { it.get("type")?.asString == "day.play" }.getAsJsonObject("payload")
        assertEquals("2026-01-05", asked.get("date").asString)
        assertEquals("m1", asked.get("moment").asString)
        // For moment m1 the speaker is expected to get the request id moment-m1.
        assertEquals(listOf("moment-m1"), speaker.started)

        // A second play of the same moment while it is PLAYING acts as a stop.
        session.play(moment)

        waitFor("the phone reports the sound stopped") {
            relay.heard.any {
                it.get("type")?.asString == "sound.result" && it.getAsJsonObject("payload").get("stopped")?.asBoolean == true
            }
        }
        waitFor("the moment is idle") { session.state.playback.of("m1") == MomentPlayback.Phase.IDLE }
        // Exactly one stop reached the speaker.
        assertEquals(1, speaker.stops)
    }
}
