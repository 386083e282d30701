package glass.relay.bridge.life

// StoreListing.kt — one app in the store, with the provenance line and the single
// action its card shows.

data class StoreListing(
    val id: String,
    val name: String,
    val description: String = "",
    val author: String = "",
    val version: String = "",
    val category: String = "",
    val origin: String = "",
    val installed: Boolean = false,
    val installedVersion: String = "",
    val upgradable: Boolean = false,
    val local: Boolean = false,
) {
    /** The provenance the card shows: Made Here for local apps, otherwise a byline of
     *  the non-empty author and version, or None when both are empty. */
    val provenance: Provenance
        get() {
            // Local apps show Made Here even when an author or version is set.
            if (local) return Provenance.MadeHere
            val parts = listOf(author, version).filter { it.isNotEmpty() }
            // Author A with version 1.2 reads "A · 1.2"; with only a version set it reads "1.2".
            return if (parts.isEmpty()) Provenance.None else Provenance.Byline(parts.joinToString(" · "))
        }

    /** The card's single action: update when an upgrade is available, open what is
     *  installed, install what is not. */
    val action: Action
        get() = when {
            // Checked before installed, so an installed app with an upgrade shows Update, not
            // Open.
            upgradable -> Action.Update
            installed -> Action.Open
            else -> Action.Install
        }

    sealed class Provenance {
        data class Byline(val text: String) : Provenance()
        data object MadeHere : Provenance()
        data object None : Provenance()
    }

    enum class Action {
        Install,
        Update,
        Open,
    }
}
