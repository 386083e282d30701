package glass.relay.bridge.conversation

/** One option of a `choose` sign-in field: the [value] sent and the [label] shown. */
data class SignInOption(
    val value: String,
    val label: String,
)
