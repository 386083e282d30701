package glass.relay.bridge.conversation

/**
 * An answered value: its [label] and the [value] it resolved to.
 */
public data class AnsweredValue(
    public val label: String,
    public val value: Value,
) {
    /** How the resolved value draws: as the yes/no switch, or as its own words. */
    public sealed class Value {
        /**
         * Value has only two cases, so a when over it needs no else branch.
         */
        public data class Toggle(public val on: Boolean) : Value()
        public data class Words(public val text: String) : Value()
    }
}
