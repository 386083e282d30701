package glass.relay.bridge.people

import glass.relay.bridge.box.BoxDirectoryFault

/**
 * What came of an offered number, with the string it goes out as on the wire.
 */
enum class NumberProposalAnswer(val wire: String) {
    /** The number was saved. */
    Saved("saved"),

    /** The offer was turned away. */
    Declined("declined"),

    /** Something wrong with the number on its face. */
    Invalid("invalid"),

    /** There is no box for this number yet. */
    NoBox("no_box"),

    /** Another account already holds this number. */
    Taken("taken"),

    /** The directory failed. */
    Failed("failed"),

    /** Not signed in. */
    SignedOut("signed_out");

    companion object {
        /**
         * When is exhaustive here, so every outcome has an answer. A Failed outcome whose fault is
         * SignedOut reports as SignedOut; every other directory fault becomes Failed.
         */
        fun of(outcome: MobileNumberOutcome): NumberProposalAnswer = when (outcome) {
            MobileNumberOutcome.Saved -> Saved
            is MobileNumberOutcome.Invalid -> Invalid
            MobileNumberOutcome.NoBoxYet -> NoBox
            MobileNumberOutcome.TakenByAnotherAccount -> Taken
            is MobileNumberOutcome.Failed ->
                if (outcome.fault == BoxDirectoryFault.SignedOut) SignedOut else Failed
        }
    }
}
