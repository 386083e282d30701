package glass.relay.bridge.yourai

import glass.relay.bridge.box.BoxPairing
import glass.relay.bridge.link.RelaydLink

/**
 * The live YourAI row state, built from the pairing and the link status.
 * Pure.
 *
 * While the link is still connecting, an offline network or a disconnect
 * shows the row as offline rather than connecting.
 */
data class YourAIRow(
    val kind: Kind,
    /** String-catalog key for the row's words. */
    val wordKey: String,
    /** True when the row should open setup. */
    val needsSetup: Boolean
) {
    enum class Kind { On, Working, Off }

    companion object {
        /**
         * This when has no else, so a new pairing kind must get a row here before this compiles.
         */
        fun of(pairing: BoxPairing, link: BoxLinkStatus): YourAIRow = when (pairing) {
            BoxPairing.Unpaired ->
                YourAIRow(Kind.Off, "yourai_not_set_up", needsSetup = true)
            is BoxPairing.Broken ->
                YourAIRow(Kind.Off, "yourai_finish_setup", needsSetup = true)
            // Any link state other than open, connecting or reconnecting shows as offline.
            BoxPairing.Paired -> when (link.state) {
                RelaydLink.State.Open ->
                    if (link.disconnected)
                        YourAIRow(Kind.Off, "yourai_offline", needsSetup = false)
                    else YourAIRow(Kind.On, "yourai_online", needsSetup = false)
                RelaydLink.State.Connecting, RelaydLink.State.Reconnecting ->
                    // Offline or disconnected reads as offline, not connecting.
                    if (link.offline || link.disconnected)
                        YourAIRow(Kind.Off, "yourai_offline", needsSetup = false)
                    else YourAIRow(Kind.Working, "yourai_connecting", needsSetup = false)
                else ->
                    YourAIRow(Kind.Off, "yourai_offline", needsSetup = false)
            }
        }
    }
}
