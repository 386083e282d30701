package glass.relay.bridge.wake

import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import org.json.JSONObject

/**
 * Keeps the box told what this phone's assistant is called, whether it should be quiet, and whether the glasses
 * are on. Everything is sent again each time the link opens.
 *
 * [send] writes a packet with the given type and payload.
 */
class BoxTold(
    private val send: (type: String, payload: JSONObject) -> String?,
    private val clock: () -> Long,
    private val quiet: () -> Boolean,
    /** The name currently on offer. Read each time it is needed, since it can change. */
    private val phrase: () -> String?,
    /** Whether the name was chosen on this phone; only then is the box told it. */
    private val theirs: () -> Boolean,
    private val log: (String) -> Unit = {},
    /** Current glasses status, null when there is nothing to read it from. */
    private val glasses: (() -> AIGlassesStatus?)? = null,
) : RelaydLink.Listener {
    private var open = false
    private val namesTold = WakeNamesTold()
    private var lastPhrase = phrase()

    /** What the box was last told about the glasses. */
    private var wearSent: WearTold? = null

    @Synchronized
    override fun onState(state: RelaydLink.State) {
        // Tell the box everything on each transition to Open.
        val justOpened = state == RelaydLink.State.Open && !open
        // Must be written after justOpened is worked out. If it were set first, !open would be
        // false on every Open and nothing would be sent.
        open = state == RelaydLink.State.Open
        if (!justOpened) return
        // These three go out on every transition to Open, with no check against what the box was
        // told before.
        sendWakeName()
        sendSilent()
        sendWear()
    }

    // Not gated on the link being open, and not synchronized like the methods around it.
    fun sendSilent() {
        send(SILENT_SET, JSONObject().put("on", quiet()))
    }

    /** Tells the box the assistant's name, if there is one and the user chose it on this phone. */
    fun sendWakeName() {
        // A null phrase is passed on as an empty string. A null name ends here, with nothing sent
        // or logged.
        val name = AssistantName.from(phrase() ?: "") ?: return
        if (!theirs()) { log("RelayWake: not telling the box $name: nobody chose it on this phone"); return }
        // Recorded before the send, and recorded whatever send returns.
        namesTold.told(name, clock())
        log("RelayWake: telling the box this assistant is called $name")
        send(WAKE_NAME, JSONObject().put("name", name))
    }

    /** Sends the name again, but only if the phrase differs from the one last seen. */
    @Synchronized
    fun wakeSettingsChanged() {
        val now = phrase()
        // lastPhrase starts from the phrase at construction, so only later changes are sent from
        // here. Earlier ones go out on the next Open.
        if (now == lastPhrase) return
        lastPhrase = now
        sendWakeName()
    }

    /** Say whether the glasses are on, now. */
    @Synchronized
    fun sendWear() {
        val status = glasses?.invoke() ?: return
        val told = WearTold.of(status)
        // Recorded even while the link is closed, because sendWear itself does not check open.
        wearSent = told
        send(WEAR, told.payload())
    }

    /** Tell again, but only while the link is open and only if it would say something new. */
    @Synchronized
    fun glassesChanged() {
        // Changes while closed are dropped here. The next Open sends the current state anyway.
        if (!open) return
        val status = glasses?.invoke() ?: return
        val now = WearTold.of(status)
        // Sends nothing when the new WearTold equals the one last sent.
        if (now == wearSent) return
        log("RelayGlasses: telling the box the glasses are ${if (now.glasses) "connected" else "away"}")
        sendWear()
    }

    /** The user has just agreed: say the name now. */
    fun consentGranted() { sendWakeName() }

    /** The names the box has been told recently. */
    fun toldRecently(): List<String> = namesTold.recent(clock())

    // Frames from the box are ignored; this listener only sends.
    override fun onFrame(envelope: RelayEnvelope) = Unit

    companion object {
        const val WAKE_NAME = "wake.name"
        const val SILENT_SET = "silent.set"
        const val WEAR = "wear"
    }
}
