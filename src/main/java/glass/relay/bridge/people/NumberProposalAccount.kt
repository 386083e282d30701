package glass.relay.bridge.people

/** Whether an account is there to save a proposed number to, asked afresh for each proposal. */
sealed class NumberProposalAccount {
    data object SignedIn : NumberProposalAccount()

    data object SignedOut : NumberProposalAccount()
}
