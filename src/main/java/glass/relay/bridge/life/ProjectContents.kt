package glass.relay.bridge.life

/**
 * What stands inside one project: the project itself and its members.
 */
data class ProjectContents(
    val project: Project,
    val members: List<ProjectMember> = emptyList(),
    /** True when more members exist than were sent. */
    val truncated: Boolean = false,
) {
    /**
     * Empty only means none were sent; with truncated set, members may still exist.
     */
    val isEmpty: Boolean get() = members.isEmpty()
}
