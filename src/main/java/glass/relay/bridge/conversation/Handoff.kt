package glass.relay.bridge.conversation

/**
 * Tracks the clipboard offer currently held on screen. An offer stays in [showing] until the wearer
 * retires it ([retire]) or speaks ([wearerSpoke]); [boxSpoke] and [copied] leave it untouched.
 */
class Handoff(showing: ClipboardOffer? = null) {

    /** The handoff currently held on screen, or null when none is pending. */
    var showing: ClipboardOffer? = showing
        private set

    /** The box offered a handoff: it becomes the one shown. */
    fun offered(offer: ClipboardOffer) {
        // A new offer replaces any held one; the earlier offer is not kept.
        showing = offer
    }

    /** The box spoke ambiently; the held handoff is kept. */
    fun boxSpoke() {
    }

    /** The wearer copied; the held handoff is kept. */
    fun copied() {
    }

    /** The wearer dismissed or copied the handoff → retire it. */
    fun retire() {
        showing = null
    }

    /** The wearer spoke → drop the pending handoff. */
    fun wearerSpoke() {
        // With nothing held, this leaves showing null, so repeated calls change nothing.
        if (showing != null) showing = null
    }
}
