package glass.relay.app

import androidx.test.core.app.ApplicationProvider
import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.link.BoxAddress
import glass.relay.bridge.link.JvmWebSocket
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.PhoneHello
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.link.SystemLinkScheduler
import glass.relay.bridge.link.endpoints
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay

/** The app's hub on a link to a stand-in relay whose box holds [data], opened; [close] ends both. */
class StandInHub(data: StandInData) : AutoCloseable {
    val app: RelayApplication = ApplicationProvider.getApplicationContext()
    val relay: StandInRelay = StandInRelay(0, data).begin()
    val hub: ConversationHub = app.conversation
    private val link: RelaydLink

    init {
        // The relay URL uses the port the relay reports it is listening on, on loopback, and the
        // box id and token come from the same data the relay serves.
        val config = LinkConfig(endpoints(BoxAddress(relayUrl = "ws://127.0.0.1:${relay.listeningPort}", boxId = data.boxId)), data.boxToken, "")
        val scheduler = SystemLinkScheduler()
        link = RelaydLink(config, JvmWebSocket.Factory(), scheduler, PhoneHello(install = "phone-1"))
        // The hub gets the link before connect runs, so the wait below reads the hub's state for
        // this link.
        hub.attached(link, scheduler, config)
        try {
            link.connect()
            waitFor("the link opens") { hub.state.value.linkOpen }
        } catch (e: Throwable) {
            // The link is assigned before the try, so close can undo all three of the hub, link
            // and relay even when the connect fails.
            close()
            throw e
        }
    }

    override fun close() {
        // Order runs from the hub, to the link it was given, to the relay that link points at.
        hub.detached()
        link.close()
        relay.stop()
    }
}

/** Polls [done] until it holds, failing after ten seconds. */
fun waitFor(what: String, done: () -> Boolean) {
    // The condition is checked before the clock, so a condition that already holds returns at
    // once; a late pass can land up to one 20 ms sleep after the deadline.
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > until) throw AssertionError("never: $what")
        Thread.sleep(20)
    }
}
