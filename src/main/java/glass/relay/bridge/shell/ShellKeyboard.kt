package glass.relay.bridge.shell

import java.util.Locale

/**
 * When navigation, covers or sends dismiss the keyboard.
 */
object ShellKeyboard {

    /**
     * Does moving from [old] to [new] carry the keyboard away? It does when the
     * selected tab changes or the pushed path of the selected tab changes.
     */
    fun dismisses(old: ShellNav, new: ShellNav): Boolean {
        // Only the path of the new selected tab is compared, so a change to another tab's path
        // alone leaves the keyboard up.
        return old.selected != new.selected ||
            old.path(new.selected) != new.path(new.selected)
    }

    /** A cover that is shown and differs from the previous one dismisses the keyboard. */
    fun dismisses(old: Cover?, cover: Cover?): Boolean {
        // Hiding a cover never dismisses, and showing an equal cover again does not either.
        if (cover == null) return false
        return cover != old
    }

    /** An accepted send dismisses the keyboard. */
    fun dismissesOnSend(accepted: Boolean): Boolean = accepted

    /** A cover over the shell, named by its sheet, with an optional id. */
    data class Cover(val sheet: String, val id: String? = null) {
        companion object {
            const val SETTINGS = "settings"

            /** A cover named after the lowercased name of [sheet]. */
            fun of(sheet: ShellSheet, id: String? = null): Cover =
                Cover(sheet.name.lowercase(Locale.ROOT), id)
        }
    }
}
