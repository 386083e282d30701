package glass.relay.bridge.computers

/** Why a computer's learning line reports a fault. */
enum class LearningFault {
    /**
     * Constant order sets ordinal(), so reordering changes any ordinal-based value.
     */
    NotConnected,
    NeedsUpdate,
    DidNotWork,
}
