package glass.relay.bridge.goals

/** Bootstrap states of the growth graph, with their wire names. */
enum class GrowthBootstrap(val wire: String) {
    /**
     * Wire names must stay distinct so each string maps to one state.
     */
    Idle("idle"), Running("running"), Done("done"), Unknown("unknown")
}
