package glass.relay.bridge.openlink

import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Answers an `open.link` frame by opening the link, posting a notification for it,
 * or refusing it, and replies with an `open.result` frame. The decisions are made
 * by OpenLinkRules; this class makes sure each request is answered once.
 *
 * [hand] performs the decided effects on this device (open a link, post a
 * notification, take it down).
 */
class OpenLinkAnswerer(
    private val link: RelaydLink,
    private val hand: Hand,
    private val log: (String) -> Unit = {},
    /** Receives the flow's journal steps; the default drops them. */
    private val journal: (AppAct) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
) : RelaydLink.Listener {

    /** What only this device can do. */
    interface Hand {
        /** This device's own schemes. */
        val ownSchemes: Set<String>

        /** The schemes passed to the rules as the queryable set. */
        val querySchemes: Set<String>

        /** Whether something on this device claims the link's scheme. */
        fun installed(link: String): Boolean

        /** The language tag used for user-facing text. */
        fun language(): String?

        /** Whether the app is in the foreground. */
        fun inFront(): Boolean

        /** Attempts to open the link and reports whether it was opened. */
        fun open(link: String, reported: (Boolean) -> Unit)

        /** Whether the setup screen is showing. */
        fun setupOnScreen(): Boolean

        /** Posts the note and reports how the posting went. */
        fun post(note: OpenLinkNote, quiet: Boolean, posted: (OpenLinkPosting) -> Unit)

        /** Takes down the posted note after a successful open. */
        fun takeDownNote()

        /** Whether the note should be posted quietly. */
        fun quiet(): Boolean
    }

    override fun onFrame(envelope: RelayEnvelope) {
        if (envelope.type != "open.link") return
        val request = OpenLinkRequest.decode(envelope.payload) ?: run {
            // Without the id there is nothing to answer to.
            log("RelayOpen: an open.link frame carried no request id")
            return
        }
        // Every decoded request is answered with an `open.result` frame.
        handle(request) { reply -> link.send("open.result", reply.payload()) }
    }

    /** Answers [request] exactly once through [done]. */
    fun handle(request: OpenLinkRequest, done: (OpenLinkReply) -> Unit) {
        // These are read once, so the journal entry and the rules see the same state.
        val language = hand.language()
        val front = hand.inFront()
        val setup = hand.setupOnScreen()
        val (scheme, host) = OpenLinkRules.journalFields(request.link)
        journal(
            OpenLinkJournal.step(
                "requested", scheme, host, atMs = clock(),
                extra = mapOf(
                    "front" to AppAct.Value.Flag(front),
                    "onboarding" to AppAct.Value.Flag(setup),
                ),
            ),
        )
        // One flag per request, so each call to handle answers at most once.
        var answered = false
        // Only the first answer is logged, journaled and delivered.
        fun answer(reply: OpenLinkReply) {
            // The check-and-set runs under the answerer's lock. If callbacks race on different
            // threads, only one gets past it, and the journal and done calls run outside the lock.
            synchronized(this) {
                if (answered) return
                answered = true
            }
            log(OpenLinkRules.logLine(request.link, reply.how, reply.reason))
            val fields = reply.reason?.let {
                mapOf("reason" to AppAct.Value.Id(it))
            } ?: emptyMap()
            journal(
                OpenLinkJournal.step(
                    "answered", scheme, host, reply.how.wire, clock(), fields,
                ),
            )
            done(reply)
        }
        // Turns the open report into a reply; a successful open takes the note down.
        fun opened(link: String, reported: Boolean) {
            val reply = OpenLinkRules.afterOpen(request, link, reported, language)
            // The note is taken down only on a successful open, and before the reply goes out.
            if (reply.how == OpenLinkHow.Opened) hand.takeDownNote()
            answer(reply)
        }
        when (
            val step = OpenLinkRules.step(
                request, hand.ownSchemes, hand.querySchemes, front, setup, language, hand::installed,
            )
        ) {
            is OpenLinkStep.Answer -> answer(step.reply)
            is OpenLinkStep.Open -> hand.open(step.link, once { ok: Boolean -> opened(step.link, ok) })
            is OpenLinkStep.Notify -> hand.post(
                OpenLinkNote.make(request, step.link, language), hand.quiet(),
                once { posting: OpenLinkPosting ->
                    if (OpenLinkRules.opensInsteadOfRefusing(posting, front)) {
                        // The rules chose to open the link instead of refusing it.
                        hand.open(step.link, once { ok: Boolean -> opened(step.link, ok) })
                    } else answer(OpenLinkRules.afterNotify(request, posting, language, front && setup))
                },
            )
        }
    }

    /** Wraps [body] so only its first call runs. */
    private fun <T> once(body: (T) -> Unit): (T) -> Unit {
        val fired = AtomicBoolean(false)
        // compareAndSet lets exactly one caller through, even when two callers are concurrent.
        return { value -> if (fired.compareAndSet(false, true)) body(value) }
    }

    // Link state changes do not affect this flow.
    override fun onState(state: RelaydLink.State) = Unit
}
