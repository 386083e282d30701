package glass.relay.bridge.diagnostics

/** A consent selection for activity and conversations; either may be null. */
public data class ConsentChoice(val activity: Boolean?, val conversations: Boolean?)
