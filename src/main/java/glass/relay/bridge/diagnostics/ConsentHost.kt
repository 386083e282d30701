package glass.relay.bridge.diagnostics

/** The effect boundary the consent sheet talks through. */
public interface ConsentHost {
    /** The install identifier. */
    public val install: String
    /** Applies only the activity setting. */
    public fun applyActivity(on: Boolean)
    /** Reports a consent-sheet action. */
    public fun act(act: ConsentAct, which: String?)
}
