package glass.relay.bridge.life

/**
 * One app Home lays out. Two models flow through one abstract unit:
 *
 * - [Kind.FirstParty] is one of Life's own apps.
 * - [Kind.Installed] is any other installed app.
 *
 * Everything that needs per-app behaviour switches on [kind].
 */
data class LauncherApp(
    /** Stable id: a [LauncherFirstParty] [wire][LauncherFirstParty.wire] name
     * for our own build, the package name for an installed one. */
    val id: String,
    /** Display name. */
    val name: String,
    val kind: Kind,
) {
    /** Where this app comes from. */
    sealed class Kind {
        /** One of our own apps. */
        data class FirstParty(val which: LauncherFirstParty) : Kind()

        /** Any other installed app. */
        data object Installed : Kind()
    }

    /** True when this is one of our own apps. */
    val isFirstParty: Boolean get() = kind is Kind.FirstParty

    /** Which first-party app this is, if any. */
    val firstParty: LauncherFirstParty? get() = (kind as? Kind.FirstParty)?.which

    /** A short monogram derived from the name. */
    val monogram: String get() = AppCatalog.monogram(name)
}
