package glass.relay.bridge.nav

import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.openlink.OpenLinkAnswerer
import glass.relay.bridge.openlink.OpenLinkNote
import glass.relay.bridge.openlink.OpenLinkPosting
import glass.relay.bridge.openlink.OpenLinkRules
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Answers `nav.request` frames from the Relay link: each request is decided by [NavRules.step], then
 * either answered at once, opened through [hand] (walking the fallback links until one opens), or
 * posted as a notification. The reply is sent back as a `nav.result` frame, and each exchange is
 * logged and journaled through [NavJournal].
 */
class NavAnswerer(
    private val link: RelaydLink,
    private val hand: OpenLinkAnswerer.Hand,
    private val answerLanguage: () -> String?,
    private val log: (String) -> Unit = {},
    private val journal: (AppAct) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
) : RelaydLink.Listener {
    /** Set once a request has been answered successfully. */
    @Volatile
    var handedOff = false
        private set

    override fun onFrame(envelope: RelayEnvelope) {
        // Every frame on the link reaches this listener, so other types are ignored here.
        if (envelope.type != "nav.request") return
        // A frame that does not decode gets no reply at all.
        val request = NavRequest.decode(envelope.payload) ?: run {
            log("RelayNav: a nav.request frame carried no request id")
            return
        }
        handle(request) { result -> link.send("nav.result", result.payload()) }
    }

    /**
     * Decides [request], then hands the reply ([NavResult]) to [done] at most once; a later answer for
     * the same request is dropped.
     */
    fun handle(
        request: NavRequest,
        done: (NavResult) -> Unit,
    ) {
        // These are read once, so the journal records the same values the rules decide on.
        val words = NavWords(NavLanguage.of(answerLanguage()))
        val inFront = hand.inFront()
        val setupOnScreen = hand.setupOnScreen()
        journal(
            NavJournal.step(
                "requested",
                request,
                atMs = clock(),
                extra =
                    mapOf(
                        "front" to AppAct.Value.Flag(inFront),
                        "onboarding" to AppAct.Value.Flag(setupOnScreen),
                    ),
            ),
        )
        // Shared by the open and notify paths, so done runs once per request whichever path
        // answers first.
        val answered = AtomicBoolean(false)

        fun answer(result: NavResult, outcome: String) {
            if (!answered.compareAndSet(false, true)) return
            // handedOff is only ever set, never cleared, and later requests pass it to
            // NavRules.step.
            if (result.ok) handedOff = true
            log("RelayNav: ${request.requestID} ${request.actionWord.ifEmpty { "?" }} ${if (result.ok) outcome else "refused, ${result.code?.wire}"}")
            journal(NavJournal.step("answered", request, outcome, atMs = clock()))
            done(result)
        }

        /** Walks [links] in order until one opens, then answers; when none is left it refuses. */
        fun openLinks(links: List<Pair<String, NavPlace>>) {
            // An empty list ends the walk with a Failed refusal, including when every link has
            // failed.
            val head = links.firstOrNull() ?: return answer(NavResult.refused(request, NavRefusal.Failed, words), NavRefusal.Failed.code.wire)
            hand.open(head.first, once { ok ->
                if (ok == false) openLinks(links.drop(1)) else {
                    // This runs on every successful open, whether the links came from the rules or
                    // from a posting that opened instead.
                    hand.takeDownNote()
                    answer(NavResult.started(request, words.opened(head.second, request.mode)), "opened")
                }
            })
        }

        // hand.quiet() is read here and again when posting, so the two reads may differ.
        when (val step = NavRules.step(request, hand.quiet(), handedOff, inFront, setupOnScreen, hand.installed("google.navigation:q=0,0"), words)) {
            is NavStep.Answer -> answer(step.result, step.result.code?.wire ?: "answered")
            is NavStep.Open -> openLinks(step.links)
            is NavStep.Notify -> {
                val note = OpenLinkNote(
                    words.noteTitle(),
                    words.noteBody(request.query, step.place, request.mode),
                    step.link,
                )
                // The callback is wrapped in once, so a repeated posting result cannot start a
                // second walk or answer.
                hand.post(note, hand.quiet(), once { posting ->
                    if (OpenLinkRules.opensInsteadOfRefusing(posting, inFront)) {
                        // Open the link directly instead; for Google Maps the web directions follow
                        // as a fallback.
                        val links = buildList {
                            add(step.link to step.place)
                            // Only Google Maps gets the browser web directions as a second link.
                            if (step.place == NavPlace.GoogleMaps) add(NavRules.webLink(request.query, request.mode) to NavPlace.Browser)
                        }
                        openLinks(links)
                    } else when (posting) {
                        OpenLinkPosting.Posted -> answer(NavResult.started(request, words.notified(step.place, request.mode)), "notified")
                        OpenLinkPosting.NotAllowed -> answer(NavResult.refused(request, NavRefusal.NotificationsOff, words), NavRefusal.NotificationsOff.code.wire)
                        // Any other posting outcome counts as not posted.
                        else -> answer(NavResult.refused(request, NavRefusal.Failed, words), NavRefusal.Failed.code.wire)
                    }
                })
            }
        }
    }

    /** Wraps a one-shot callback so only its first call runs [body]; later calls are dropped. */
    private fun <T> once(body: (T) -> Unit): (T) -> Unit {
        val fired = AtomicBoolean(false)
        // compareAndSet keeps this to one call even when callbacks race on different threads.
        return { value -> if (fired.compareAndSet(false, true)) body(value) }
    }

    // Link state changes need no action here.
    override fun onState(state: RelaydLink.State) = Unit
}
