package glass.relay.bridge.life

/**
 * A list of projects, either the active line or the archived one.
 */
data class ProjectList(
    /** The projects that came across. */
    val projects: List<Project> = emptyList(),
    /** True when this list holds the archived projects; false is the
     * active line. */
    val archived: Boolean = false,
) {
    /**
     * Checks only what came across; the archived flag alone tells an empty active list from an
     * empty archived one.
     */
    val isEmpty: Boolean get() = projects.isEmpty()

    /** Active projects first (most recently updated first within each
     * line), then archived ones; ties broken by id ascending. */
    val ordered: List<Project>
        get() = projects.sortedWith(compareBy<Project> { it.isArchived }.thenByDescending { it.updatedAt }.thenBy { it.id })

    /** The project by id, or null. */
    fun project(id: Long): Project? = projects.firstOrNull { it.id == id }
}
