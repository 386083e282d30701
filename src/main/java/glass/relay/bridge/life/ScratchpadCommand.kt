package glass.relay.bridge.life

/** Mutations sent to the bridge, with their wire names. */
enum class ScratchpadCommand(val wire: String) {
    /**
     * The wire strings are the contract; renaming a constant leaves them unchanged.
     */
    Forget("forget"),
    App("app"),
    Site("site"),
    Keep("keep"),
    Unkeep("unkeep"),
}
