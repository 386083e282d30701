package glass.relay.bridge.life

/**
 * One of Life's projects: a name, a freehand note, an archived standing,
 * and a members count.
 */
data class Project(
    val id: Long,
    val name: String,
    /** The freehand "what this is for" note; "" when there is none. */
    val note: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    /** When the project was archived; null while it is active. */
    val archivedAt: Long? = null,
    /** How many things stand in this project — a count, never a list. */
    val items: Int = 0,
) {
    /**
     * Archived rests only on archivedAt being non-null; any timestamp, even 0, counts as archived.
     */
    val isArchived: Boolean get() = archivedAt != null

    /** The project's standing: its (non-negative) member count and whether
     * it is archived. Computed, never stored. */
    val standing: Standing get() = Standing(items = maxOf(0, items), putAway = isArchived)

    /**
     * Built fresh on each read, with items clamped at zero, so a count of -3 reads as 0.
     */
    data class Standing(
        /** Members in the project. */
        val items: Int,
        /** True when the project has been put away (archived); false while
         * it is active. */
        val putAway: Boolean,
    )
}
