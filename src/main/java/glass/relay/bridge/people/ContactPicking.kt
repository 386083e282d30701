package glass.relay.bridge.people

/**
 * Which on-device contacts are selected to share, plus the pure transitions the
 * picker drives. Immutable: every transition returns a new [ContactPicking].
 */
data class ContactPicking(
    val selected: Set<String> = emptySet(),
) {
    /** Multi-select toggle. */
    fun toggle(identifier: String): ContactPicking =
        ContactPicking(if (identifier in selected) selected - identifier else selected + identifier)

    /** Scoped to what's currently shown. */
    fun selectAll(shown: List<ContactRow>): ContactPicking =
        ContactPicking(selected + shown.map { it.identifier })

    /**
     * This only deselects rows currently shown, so selections hidden by a filter survive.
     */
    fun clear(shown: List<ContactRow>): ContactPicking =
        ContactPicking(selected - shown.map { it.identifier }.toSet())

    /** Share is enabled when there is a selection or a choice was already made. */
    fun canShare(previous: ContactChoice): Boolean = selected.isNotEmpty() || previous.isMade

    /**
     * Commit the selection into a new [ContactChoice], clamped to contacts that
     * still exist on the phone.
     */
    fun confirm(onPhone: List<ContactRecord>): ContactChoice {
        val alive = onPhone.map { it.identifier }.toSet()
        // Identifiers deleted from the phone since they were selected are dropped, so the choice
        // can end up empty.
        val clamped = selected.filter { it in alive }.toSet()
        return ContactChoice(chosen = clamped)
    }

    /**
     * A null chosen set reopens the picker with nothing selected.
     */
    companion object {
        /** Reopen the picker pre-populated from the persisted choice. */
        fun from(choice: ContactChoice): ContactPicking = ContactPicking(choice.chosen.orEmpty())
    }
}
