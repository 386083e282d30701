package glass.relay.bridge.design

/**
 * The appearance the user has chosen; [Automatic] follows the system.
 */
enum class AppearanceChoice(val stored: String) {
    /** Follow the system — the default. */
    Automatic("automatic"),
    /**
     * Stored strings are saved under KEY and build wordKey, such as "appearance_light"; renaming
     * one orphans saved choices.
     */
    Light("light"),
    Dark("dark");

    /** The key of the word that names this choice. */
    val wordKey: String
        get() = "appearance_$stored"

    /** The appearance this choice forces; `null` follows the system. */
    val forced: Appearance?
        get() = when (this) {
            Automatic -> null
            Light -> Appearance.LIGHT
            Dark -> Appearance.DARK
        }

    /** The appearance to paint with, given what the system says. */
    fun resolved(systemDark: Boolean): Appearance = forced ?: Appearance.of(systemDark)

    /**
     * of maps empty or unrecognised stored strings to Automatic, so a bad preference never throws.
     */
    companion object {
        /** The preference key the choice is stored under. */
        const val KEY = "appearance.choice"

        /** Any unknown value follows the system. */
        fun of(stored: String?): AppearanceChoice =
            entries.firstOrNull { it.stored == stored } ?: Automatic
    }
}
