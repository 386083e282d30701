package glass.relay.bridge.conversation

/**
 * How the person answered an approval.
 */
public sealed class ApprovalDecision {
    /**
     * The ask is allowed through. [option] names the option the person chose, or null
     * when there was none.
     */
    public data class Approve(public val option: String? = null) : ApprovalDecision()
    /**
     * Deny carries no option. Only Approve records a chosen one.
     */
    public data object Deny : ApprovalDecision()
}
