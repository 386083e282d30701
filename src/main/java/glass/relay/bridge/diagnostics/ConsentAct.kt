package glass.relay.bridge.diagnostics

/** A consent-sheet action reported through [ConsentHost.act]. */
public enum class ConsentAct { DetailsOpened, SwitchOff }
