package glass.relay.bridge.yourai

import glass.relay.bridge.box.BoxClaimFault
import glass.relay.bridge.box.BoxDirectoryFault
import glass.relay.bridge.box.BoxPairing
import glass.relay.bridge.box.ClaimStatus
import glass.relay.bridge.link.RelaydLink

/**
 * YourAI's standing, built from the pairing, the claim and the link, with
 * the line and the button shown for it.
 */
enum class YourAIStanding {
    Online,
    Connecting,
    NotSetUp,
    Wrong,
    Offline;

    companion object {
        /** String key shown while a just-set-up box is still booting. */
        const val SETTING_UP_KEY = "setup_ready_setting_up"

        // Claim fault keys that mean the box is still booting.
        private val BOOTING = setOf(
            BoxClaimFault.Unreachable.resourceName,
            BoxClaimFault.TimedOut.resourceName,
            "claim_waking",
            BoxDirectoryFault.NotReady.resourceName,
        )

        fun of(
            pairing: BoxPairing,
            claim: ClaimStatus,
            link: BoxLinkStatus
        ): YourAIStanding {
            // Broken is checked first, so a broken pairing reads Wrong whatever the claim or link
            // says.
            if (pairing is BoxPairing.Broken) return Wrong
            if (pairing == BoxPairing.Unpaired) {
                // While unpaired, only the claim decides. A claim that reads Claimed here still
                // shows NotSetUp.
                return when (claim) {
                    is ClaimStatus.Failed -> Wrong
                    ClaimStatus.Looking,
                    ClaimStatus.Asking,
                    is ClaimStatus.NotYet -> Connecting
                    ClaimStatus.Idle,
                    ClaimStatus.Claimed -> NotSetUp
                }
            }
            // For a paired box this is the same mapping as YourAIRow.of. Keep the two in step.
            return when (link.state) {
                RelaydLink.State.Open ->
                    if (link.disconnected) Offline else Online
                RelaydLink.State.Connecting,
                RelaydLink.State.Reconnecting ->
                    if (link.offline || link.disconnected) Offline
                    else Connecting
                else -> Offline
            }
        }

        /**
         * The string key for the line under the standing, or `null` when
         * there is none.
         */
        fun line(
            standing: YourAIStanding,
            pairing: BoxPairing,
            claim: ClaimStatus,
            link: BoxLinkStatus,
            // True when a setup was just started; booting faults then read
            // as "setting up".
            building: Boolean = false
        ): String? = when (standing) {
            YourAIStanding.Online -> null
            // The claim's own string keys are the words.
            YourAIStanding.Connecting -> when (claim) {
                // Asking and the remaining claims fall through to the else branch, so there is no
                // line.
                ClaimStatus.Looking -> "yourai_finding"
                is ClaimStatus.NotYet ->
                    if (building && claim.resourceName in BOOTING)
                        SETTING_UP_KEY
                    else claim.resourceName
                is ClaimStatus.Failed -> claim.resourceName
                else -> null
            }
            // When unpaired, a claim that is not Failed gives no line.
            YourAIStanding.Wrong ->
                if (pairing is BoxPairing.Broken)
                    "claim_set_up_again"
                else (claim as? ClaimStatus.Failed)?.resourceName
            // Disconnected is checked before offline, so when both hold, the disconnected line
            // wins.
            YourAIStanding.Offline -> when {
                link.disconnected -> "yourai_disconnected_line"
                link.offline -> "yourai_offline_line"
                else -> null
            }
            YourAIStanding.NotSetUp -> null
        }
    }

    /** The button offered for this standing, or `null` for none. */
    val button: Fix? get() = when (this) {
        // A standing that is online or still connecting offers no button.
        Online, Connecting -> null
        NotSetUp -> Fix.FinishSetup
        Wrong -> Fix.SetUpAgain
        Offline -> Fix.TryAgain
    }

    /** Button labels, as string keys. */
    enum class Fix(val key: String) {
        FinishSetup("yourai_finish_setup"),
        SetUpAgain("yourai_set_up_again"),
        TryAgain("yourai_try_again")
    }
}
