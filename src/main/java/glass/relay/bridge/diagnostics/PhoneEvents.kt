/*
 * Forwards journal acts over the link. flush runs on attach, when the link turns Open and when
 * onBoxHeard fires, and it sends every act that drain returns.
 */
package glass.relay.bridge.diagnostics

import glass.relay.bridge.link.AppLink
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelaydLink

/**
 * Drains the [AppJournal] and sends each act as a [TYPE] frame whenever the
 * attached link is open.
 */
class PhoneEvents(
    private val journal: AppJournal,
    private val now: () -> Long = System::currentTimeMillis
) : AppLink.User, RelaydLink.Listener {

    /**
     * Set by attached and cleared by detached; flush does nothing while it is null.
     */
    @Volatile
    private var held: RelaydLink? = null

    override fun attached(link: RelaydLink, scheduler: LinkScheduler, config: LinkConfig) {
        held = link
        link.addListener(this)
        flush()
    }

    override fun detached() {
        held?.removeListener(this)
        held = null
    }

    override fun onState(state: RelaydLink.State) {
        if (state == RelaydLink.State.Open) flush()
    }

    override fun onBoxHeard() = flush()

    fun flush() {
        val link = held ?: return
        // This check comes before drain, so nothing is taken from the journal while the link is
        // not open.
        if (link.currentState != RelaydLink.State.Open) return
        for (act in journal.drain(now())) link.send(TYPE, act.payload())
    }

    companion object {
        const val TYPE = "phone.event"
    }
}
