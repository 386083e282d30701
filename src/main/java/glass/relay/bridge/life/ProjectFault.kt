package glass.relay.bridge.life

/** Why a project query couldn't come back. */
enum class ProjectFault {
    /**
     * Adding a fault forces every exhaustive when over this enum to handle it.
     */
    CouldNotOpen,
    Offline;
}
