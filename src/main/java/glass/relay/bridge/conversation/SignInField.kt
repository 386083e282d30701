package glass.relay.bridge.conversation

/** One field the operator must fill, in the shape the box sent. */
data class SignInField(
    val name: String,
    val label: String,
    val kind: String,
    val masked: Boolean = false,
    /** For `choose`: the options to pick from. */
    val options: List<SignInOption> = emptyList(),
) {
    val isChoice: Boolean get() = kind == "choose"

    /** True for one-time values that are not stored. */
    val isEphemeral: Boolean get() = kind == "ephemeral"

    companion object {
        /**
         * Kinds match exactly; any kind other than "ephemeral" or "choose" is neither one-time nor
         * a choice.
         */
        val KINDS = setOf("stored", "ephemeral", "choose")
    }
}
