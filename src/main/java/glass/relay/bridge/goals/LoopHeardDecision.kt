package glass.relay.bridge.goals

/** What the wearer decided about a pending Heard request. */
public enum class LoopHeardDecision(public val wire: String) { Dismiss("dismiss"), Keep("keep"), Done("done") }
